/*
 * Serializable record of one scheduled notification: the id keys it in storage, timer sets when it
 * fires, and the other fields shape what is shown.
 */
package ru.RallaRa.LocalNotifications;

import java.io.Serializable;

/**
 * One pending notification, as SendNotification fills it and LocalData stores it.
 */
public class LocalNotificationData implements Serializable {
    
    public int id;
    
    // абсолютное время показа в миллисекундах
    public long timer;
    
    // Base64 текст
    public String title;
    public String message;
    public String ticker;
    
    // имена drawable
    public String iconSmall;
    public String iconBig;
    
    public int color;
    public boolean sound;
    public boolean vibrate;
    public boolean lights;
    public String bundleId;
    /**
     * A non-empty path makes a tap open this file as an image; an empty one opens the game.
     */
    public String fileName;
}
