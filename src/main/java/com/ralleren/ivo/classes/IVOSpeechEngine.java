/*
 * Speaks queued messages one at a time from a background thread that polls a queue shared by every
 * instance. Callers add messages with enqueue, which skips a message that repeats the tail's face
 * ID and text, and they drop one face's messages with clearQueue. About every 300 ms, while
 * textToSpeech is not speaking, run calls deQueueAndSpeak. Each message needs two such passes: one
 * marks the head spoken and hands it to DetectorActivity, and a later one removes it.
 */
package com.ralleren.ivo.classes;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.ui.DetectorActivity;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class IVOSpeechEngine extends Thread {

    /**
     * Static, so all instances share this one queue; once 100 messages wait, offer returns false
     * and a new message is dropped without a log line.
     */
    private static final LinkedBlockingQueue<MessageToSpeak> messagesQueue = new LinkedBlockingQueue<>(100);
    private final TextToSpeech textToSpeech;

    public IVOSpeechEngine(TextToSpeech textToSpeech) {
        this.setName("MessageToSpeak");
        this.textToSpeech = textToSpeech;
    }

    public void run() {
        currentThread().setName("MessageToSpeak");
        while (!isInterrupted()) {
            // wait requires holding this thread's monitor; without the lock it would throw
            // IllegalMonitorStateException.
            synchronized (currentThread()) {
                try {
                    if (textToSpeech != null && !textToSpeech.isSpeaking()) {
                        deQueueAndSpeak();
                    }
                    // Polling interval: a new message can wait up to 300 ms before it is spoken.
                    currentThread().wait(300);
                } catch (InterruptedException e) {
                    String logMessage = "Exception in IVOSpeechEngine:run: "+e.getLocalizedMessage();
                    MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMessage);
                    // wait cleared the interrupt flag; set it again so the loop ends.
                    currentThread().interrupt();
                }
            }
        }
    }

    /**
     * add to queue unless it repeats the last queued message
     */
    public void enqueue(MessageToSpeak msg) {
        try {
            MessageToSpeak lastMessage = null;
            // Walks the whole queue to reach its tail, which may be the head that is already being
            // spoken.
            Iterator<MessageToSpeak> itr = messagesQueue.iterator();
            while (itr.hasNext()) {
                lastMessage = itr.next();
            }

            // Example: with tail ("A","Hi"), enqueue("A","Hi") is skipped, and ("A","Bye") or
            // ("B","Hi") is queued. A null face ID on msg throws here when the queue is not empty,
            // and the exception is only logged.
            if (lastMessage == null || (!msg.getFaceID().equals(lastMessage.getFaceID()) || !msg.getMessage().equals(lastMessage.getMessage()))) {
                String logMSg = "enqueue - Id: "+msg.getFaceID()+" - "+msg.getMessage();
                Log.d("IVOSpeechEngine", logMSg);
                MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMSg);
                messagesQueue.offer(msg);
            }
        } catch (Exception e) {
            String logMessage = "Exception in IVOSpeechEngine:enqueue: "+e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMessage);
        }
    }

    /**
     * speak the head message, or remove it once it has been spoken
     */
    private void deQueueAndSpeak() {
        try {
            MessageToSpeak msg = messagesQueue.peek();
            if (msg != null) {
                // A spoken head stays at the front until a later pass, and passes run only while
                // textToSpeech reports it is not speaking.
                if (msg.getMsgSpoken()) {
                    MessageToSpeak messageToSpeak = messagesQueue.poll();
                    if (messageToSpeak != null) {
                        String logMSg = "poll - Id: "+messageToSpeak.getFaceID()+" - "+messageToSpeak.getMessage();
                        Log.d("IVOSpeechEngine", logMSg);
                        MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMSg);
                    }
                } else {
                    // The flag is set before the call, so if speakMessage throws, for example
                    // because detectorActivity is null, the error is logged and the next pass
                    // removes the message unspoken.
                    msg.setMsgSpoken(true);
                    DetectorActivity.detectorActivity.speakMessage(msg);
                    String logMSg = "speak - Id: "+msg.getFaceID()+" - "+msg.getMessage();
                    Log.d("IVOSpeechEngine", logMSg);
                    MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMSg);
                }
            }
        } catch (Exception e) {
            String logMessage = "Exception in IVOSpeechEngine:deQueueAndSpeak: "+e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMessage);
        }
    }

    public void clearQueue(String faceId) {
        try {
            // The queue's iterator is weakly consistent, so removing inside this loop does not
            // throw ConcurrentModificationException; a null faceId matches nothing.
            for (MessageToSpeak msg : messagesQueue) {
                if (msg.getFaceID().equals(faceId)) {
                    messagesQueue.remove(msg);
                    String logMSg = "removed - Id: "+msg.getFaceID()+" - "+msg.getMessage();
                    Log.d("IVOSpeechEngine", logMSg);
                    MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMSg);
                }
            }
        } catch (Exception e) {
            String logMessage = "Exception in IVOSpeechEngine:clearQueue: "+e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("IVOSpeechEngine" , logMessage);
        }
    }
}
