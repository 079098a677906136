/*
 * Holds an unchangeable snapshot of five audio output flags (speaker, Bluetooth headset connected,
 * Bluetooth, wired plugged, wired headset), so it can be passed between Android components as a
 * Parcelable. Callers set flags on the nested builder with chained setters, then call build(),
 * which copies them into final fields through the private constructor. writeToParcel and the
 * Parcel constructor must handle the flags in the same order, one int each.
 */
package com.belrorix.voxox.internal.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioRoutingState implements Parcelable {

	/**
	 * Creator class for Parcelable interface
	 *
	 */
	public static final Creator<AudioRoutingState> CREATOR = new Creator<AudioRoutingState>() {
		@Override
		public AudioRoutingState createFromParcel(Parcel source) {
			return new AudioRoutingState(source);
		}

		@Override
		public AudioRoutingState[] newArray(int size) {
			return new AudioRoutingState[size];
		}
	};

	private final boolean speaker;
	private final boolean bluetoothHeadsetConnected;
	private final boolean bluetooth;
	private final boolean wiredPlugged;
	private final boolean wiredHeadset;

	public boolean isBluetoothHeadsetConnected() {
		return bluetoothHeadsetConnected;
	}

	public boolean isBluetooth() {
		return bluetooth;
	}

	public boolean isSpeaker() {
		return speaker;
	}

	@Override
	public boolean equals(Object obj) {
		// Only an exact AudioRoutingState class match compares all five flags; any other object,
		// including null, falls back to the inherited reference equality.
		if (obj != null && obj.getClass() == AudioRoutingState.class) {
			AudioRoutingState incoming = (AudioRoutingState) obj;
			return incoming.speaker == this.speaker
					&& incoming.bluetoothHeadsetConnected == this.bluetoothHeadsetConnected
					&& incoming.bluetooth == this.bluetooth
					&& incoming.wiredPlugged == this.wiredPlugged
					&& incoming.wiredHeadset == this.wiredHeadset;
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Writes in Parcel
	 */
	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		// Each flag is written as 1 or 0 in this fixed order, and the Parcel constructor reads
		// them back in the same order, so reordering either side swaps flag values.
		dest.writeInt(speaker ? 1 : 0);
		dest.writeInt(bluetoothHeadsetConnected ? 1 : 0);
		dest.writeInt(bluetooth ? 1 : 0);
		dest.writeInt(wiredPlugged ? 1 : 0);
		dest.writeInt(wiredHeadset ? 1 : 0);
	}

	private AudioRoutingState(AudioRoutingState.AudioRoutingStateBuilder builder) {
		speaker = builder.speaker;
		bluetoothHeadsetConnected = builder.bluetoothHeadsetConnected;
		bluetooth = builder.bluetooth;
		wiredPlugged = builder.wiredPlugged;
		wiredHeadset = builder.wiredHeadset;
	}

	private AudioRoutingState(Parcel in) {
		// Only an int of exactly 1 reads as true; 0 or any other value gives false.
		speaker = in.readInt() == 1;
		bluetoothHeadsetConnected = in.readInt() == 1;
		bluetooth = in.readInt() == 1;
		wiredPlugged = in.readInt() == 1;
		wiredHeadset = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the written contents hold only plain ints, with no file descriptors.
		return 0;
	}

	public static class AudioRoutingStateBuilder {

		/**
		 * Flags not set default to false, so build() with no setter calls gives an all-false
		 * state.
		 */
		private boolean speaker;
		private boolean bluetoothHeadsetConnected;
		private boolean bluetooth;
		private boolean wiredPlugged;
		private boolean wiredHeadset;

		public AudioRoutingState build() {
			return new AudioRoutingState(this);
		}

		/**
		 * Each setter returns the same builder so calls can be chained before build().
		 */
		public AudioRoutingState.AudioRoutingStateBuilder setBluetoothHeadsetConnected(boolean bluetoothHeadsetConnected) {
			this.bluetoothHeadsetConnected = bluetoothHeadsetConnected;
			return this;
		}

		public AudioRoutingState.AudioRoutingStateBuilder setBluetooth(boolean bluetooth) {
			this.bluetooth = bluetooth;
			return this;
		}

		public AudioRoutingState.AudioRoutingStateBuilder setSpeaker(boolean speaker) {
			this.speaker = speaker;
			return this;
		}

		public AudioRoutingState.AudioRoutingStateBuilder setWiredHeadset(boolean wiredHeadset) {
			this.wiredHeadset = wiredHeadset;
			return this;
		}

		public AudioRoutingState.AudioRoutingStateBuilder setWiredPlugged(boolean wiredPlugged) {
			this.wiredPlugged = wiredPlugged;
			return this;
		}
	}
}
