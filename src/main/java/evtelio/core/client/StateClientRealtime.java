package evtelio.core.client;

import evtelio.core.MessageReceiving;
import evtelio.core.MessageSending;
import evtelio.core.TimeManager;

import java.util.Random;

public abstract class StateClientRealtime {

	/**
	 * Định danh mã số kết nối do máy chủ cấp.
	 */
	public short sessionId;
	/**
	 * Tên màn hình, được chuyển sang trạng thái mới khi gọi switchTo.
	 */
	public String screenName; 
	protected MessageSending messageSending;
	public static Random random;
	public static TimeManager timeManager;
	private boolean isDestroy=false;
	protected ClientRealtime clientRealtime;

	public abstract void init();

	public void onReconnect() {
	}

	public void onUpdate() {
	}

	public abstract boolean processMessage(MessageReceiving message);

	public abstract void onDestroy();

	protected final void onCoreDestroy() {
		if(isDestroy) return;
		isDestroy=true;
		onDestroy();
	}

	/**
	 * Gửi một thông điệp tới server.
	 */
	public void send(MessageSending message) {
		clientRealtime.send(message);
	}

	/**
	 * Huỷ kết nối.
	 */
	public final void closeRealtime() {
		clientRealtime.isRunning = false;
	}

	/**
	 * Huỷ kết nối sau một khoảng thời gian quy định
	 */
	public final void closeRealtime(final long wait) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {}
				clientRealtime.isRunning = false;
			}
		}).start();
	}

	public void switchTo(StateClientRealtime newState) {
		newState.sessionId = sessionId;
		newState.screenName = screenName;
		newState.clientRealtime = clientRealtime;
		onCoreDestroy();
		clientRealtime.currentState = newState;
		newState.init();
	}
}
