package com.ixtatec.wmc;

import unnamed.GameMIDlet;
import unnamed.ax;

public class WMC extends GameMIDlet {

	public WMC() {
		// Entry point class that binds one new ax instance as the game for this MIDlet.
		super(new ax());
	}
}
