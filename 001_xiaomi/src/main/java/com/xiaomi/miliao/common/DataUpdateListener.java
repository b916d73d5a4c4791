package com.xiaomi.miliao.common;

/**
 * This interface provides a standard onUpdated method to update data.
 *
 * @param <T>
 *            The data-type that this interface will monitor for changes.
 */
public interface DataUpdateListener<T> {

    /**
     * This method will be called when appropriate data has been updated.
     * @param data The updated data.
     */
    public void onUpdated(T data);

    /**
     * A default implementation just do nothing.
     * 
     * @param <T> The type of the parameter.
     */
    public static class DefaultDataUpdateListener<T> implements DataUpdateListener<T> {
        @Override
        public void onUpdated(T data) {
            // Do nothing.
        }
    }
}
