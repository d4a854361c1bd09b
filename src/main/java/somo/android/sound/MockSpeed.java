/*
 * Simulates motion on its own thread. Every half second it picks a random acceleration, folds it
 * into the shared Protocol velocity, and reports both values to the SoundEventHandler until close
 * ends the loop.
 */
package somo.android.sound;

import somo.common.Protocol;

public class MockSpeed implements Runnable {
	SoundEventHandler handler;
	Thread t;
	private long time = System.currentTimeMillis();
	private boolean stopped = false;
	public MockSpeed(SoundEventHandler handler) {
		this.handler = handler;
		t = new Thread(this);
		t.start();
	}

	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Random value in [-2.5, 2.5); above velocity 50 it becomes a steady -2 that pulls
			// speed back down.
			float acc =(5f*((float)Math.random()-0.5f));
			if (Protocol.getVelocity() > 50) {
				acc = -2;
			}
			Protocol.setAcceleration(acc);
			long newTime = System.currentTimeMillis();
			// integrate the acceleration over the elapsed milliseconds
			float velocity = Protocol.getVelocity() + 0.0036f*acc*(newTime - time);
			// A negative result is dropped, so the previous velocity is kept.
			if (velocity >= 0) {
				Protocol.setVelocity(velocity);
			}
			time = newTime;
			handler.onPositionEvent(Protocol.getVelocity(),Protocol.getAcceleration());
		}
	}
		
	public void close() {
		stopped = true;
		// The interrupt cuts the sleep short, but the current pass still finishes and sends one
		// more event.
		t.interrupt();
	}
}
