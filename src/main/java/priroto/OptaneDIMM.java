package priroto;

/** A persistent-memory DIMM, by its place on the board. */
public class OptaneDIMM {
	public final int socket;
	public final int channel;
	public final int slot;

	public OptaneDIMM(int socket, int channel, int slot) {
		this.socket = socket;
		this.channel = channel;
		this.slot = slot;
	}
}
