package com.ixtatec.wmc;

import unnamed.GameMIDlet;
import unnamed.GameScreen;

public class WMC extends GameMIDlet {

	public WMC() {
		// Entry point class that binds one new GameScreen instance as the game for this MIDlet.
		super(new GameScreen());
	}
}
