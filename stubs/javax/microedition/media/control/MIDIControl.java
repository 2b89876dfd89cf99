/*
 * Stand-in for the JSR-135 interface MIDIControl, which the emulator's library
 * (microemu-midp 2.0.4) lacks. Only the two members the game calls are declared.
 * The emulator has no MIDI channel mixer, so nothing implements this there:
 * Player.getControl("javax.microedition.media.control.MIDIControl") returns null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

    void setChannelVolume(int channel, int volume);

    int getChannelVolume(int channel);
}
