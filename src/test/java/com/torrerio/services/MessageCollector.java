/*
 * Receives the messages a service sends on a looper thread of its own and queues copies of them. A
 * test thread blocked in next() therefore does not hold up delivery, and it reads the messages in
 * arrival order.
 */
package com.torrerio.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 调用者的 Handler：在自己的线程上收下服务发来的消息，按到达顺序取出。
 */
public class MessageCollector extends Handler {

    private final BlockingQueue<Message> mMessages = new LinkedBlockingQueue<Message>();

    public MessageCollector() {
        super(startLooper());
    }

    private static android.os.Looper startLooper() {
        HandlerThread thread = new HandlerThread("messages");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        // A copy is queued because the Looper recycles the dispatched Message after handleMessage
        // returns, which clears its fields.
        mMessages.add(Message.obtain(msg));
    }

    /**
     * 取出下一条消息，60 秒内没有消息时抛出 IllegalStateException。
     */
    public Message next() throws InterruptedException {
        Message message = mMessages.poll(60, TimeUnit.SECONDS);
        if (message == null) {
            throw new IllegalStateException("No message from the service");
        }
        return message;
    }
}
