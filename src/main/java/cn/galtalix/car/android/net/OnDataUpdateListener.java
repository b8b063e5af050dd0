package cn.galtalix.car.android.net;

/**
 * Receives the server's replies on the main thread: type tells which request answered.
 */
public interface OnDataUpdateListener {

    boolean onDataUpdate(Object type, Object data);
}
