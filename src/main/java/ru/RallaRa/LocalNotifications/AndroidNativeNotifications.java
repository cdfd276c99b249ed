package ru.RallaRa.LocalNotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * Broadcast receiver for alarms scheduled here and for BOOT_COMPLETED. Each pending notification
 * is kept in LocalData so it can be set again after a reboot, because the system drops
 * AlarmManager alarms on restart.
 */
public class AndroidNativeNotifications extends BroadcastReceiver
{    
    /**
     * Static, so it is null whenever the process starts fresh, for example when the system starts
     * the process just to deliver an alarm. Every public entry point creates it before use.
     * SendNotificationInternal and InitNotifications rely on the caller having done so.
     */
    public static LocalData localData = null;
    
    // открываем локальное уведомление
    public static void SendNotification(int id, long timerInSeconds, String title, String message, String ticker, String iconSmall, String iconBig, boolean sound, boolean vibrate, boolean lights, int color, String bundleId, String fileName)
    {
        // локальноe уведомление
        LocalNotificationData lnd = new LocalNotificationData();                
        lnd.id = id;
        // Absolute wall-clock time in milliseconds. For example, timerInSeconds 60 gives now +
        // 60000. A zero or negative value gives a time already past, so SendNotificationInternal
        // drops the record instead of setting an alarm.
        lnd.timer = System.currentTimeMillis() + timerInSeconds * 1000;
        lnd.title = title;
        lnd.message = message;
        lnd.ticker = ticker;
        lnd.iconSmall = iconSmall;
        lnd.iconBig = iconBig;
        lnd.color = color;
        lnd.sound = sound;
        lnd.vibrate = vibrate;
        lnd.lights = lights;
        lnd.bundleId = bundleId;
        lnd.fileName = fileName;
        
        // создаем локальное хранилище
        if(localData == null) 
        {
            // The application context is used so the stored preferences do not hold on to the
            // activity.
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
        }
        
        // сохраняем уведомление в локальном хранилище
        localData.setNotificationData(lnd);
        
        // установка уведомления
        SendNotificationInternal(lnd, UnityPlayer.currentActivity.getApplicationContext());
    }
    
    // прием уведомления
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // After a reboot, every stored notification is scheduled again from the saved data.
        if(intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
        {      
            // создаем локальное хранилище
            localData = new LocalData(context);
            
            // установка всех уведомлений
            InitNotifications(context);
        }
        else                
        {    
            // Any other broadcast is treated as a fired alarm and must carry the extras written in
            // SendNotificationInternal.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // идентификатор нотификации
            int id = intent.getIntExtra("id", 0);
            
            // заголовк нотификации
            String title = new String(Base64.decode(intent.getStringExtra("title"), Base64.DEFAULT));
            
            // сообщение нотификации
            String message = new String(Base64.decode(intent.getStringExtra("message"), Base64.DEFAULT));
            
            // сообщение которое приходит с телефона (не обязательно)
            String ticker = new String(Base64.decode(intent.getStringExtra("ticker"), Base64.DEFAULT));
            
            // получение маленькой иконки нотификации
            String iconSmall = intent.getStringExtra("iconSmall");
            
            // получение большой иконки нотификации
            String iconBig = intent.getStringExtra("iconBig");
            
            // цвет иконки нотификации
            int color = intent.getIntExtra("color", 0);
            
            // звуки при появлении нотификации?
            boolean sound = intent.getBooleanExtra("sound", false);
            
            // вибрация при появлении нотификации?
            boolean vibrate = intent.getBooleanExtra("vibrate", false);
            
            // мигание индикатора при появлении нотификации?
            boolean lights = intent.getBooleanExtra("lights", false);
            
            // в случае открытия приложения
            String bundleId = intent.getStringExtra("bundleId");
            
            // в случае открытия галлереи
            String fileName = intent.getStringExtra("fileName");
            
            Resources res = context.getResources();
            
            // намерение запускающее после клика по нотификации
            Intent notificationIntent = null;
            
            // открытие приложения
            if(fileName.length() == 0)
            {
                // fileName must be non-null, because an empty string is what selects this branch.
                // bundleId is the package whose launch intent opens when the notification is
                // tapped.
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(bundleId);                
                
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(notificationIntent);
            }
            // открытие картинки
            else
            {
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                // The path is turned into a file URI, so fileName is expected to be an absolute
                // path.
                notificationIntent.setDataAndType(Uri.parse("file://" + fileName), "image/*");
            }

            // задаем параметры уведомления
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builderNotificationCompat = new NotificationCompat.Builder(context);
            builderNotificationCompat
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message);

            // не обязательное поле
            if(ticker != null && ticker.length() > 0)
                builderNotificationCompat.setTicker(ticker);

            // если задана иконка
            if(iconSmall != null && iconSmall.length() > 0)
                builderNotificationCompat.setSmallIcon(res.getIdentifier(iconSmall, "drawable", context.getPackageName()));
            else // ставим дефолтную
                builderNotificationCompat.setSmallIcon(res.getIdentifier("app_icon", "drawable", context.getPackageName()));

            // если есть большая иконка
            if(iconBig != null && iconBig.length() > 0)
                builderNotificationCompat.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(iconBig, "drawable", context.getPackageName())));
            else
                builderNotificationCompat.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", context.getPackageName())));

            // setColor only exists for notifications on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builderNotificationCompat.setColor(color);

            if(sound)
                builderNotificationCompat.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if(vibrate)
                builderNotificationCompat.setVibrate(new long[] { 1000, 1000 });

            if(lights)
                builderNotificationCompat.setLights(Color.GREEN, 3000, 3000);
            
            Notification notification = builderNotificationCompat.build();

            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(id, notification);

            // проверка создано ли хранилище если убито(отсюда)
            if(localData == null) 
            {
                // A fired alarm can arrive in a new process where the static is still null.
                localData = new LocalData(context);
            }

            // удаляем уведомление так как там оно уже сработало
            localData.removeNotification(id);
        }
    }
    
    // отменяем локальное уведомеление
    public static void CancelNotification(int id)
    {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(activity, AndroidNativeNotifications.class);
        // The request code and target class must match those in SendNotificationInternal for
        // cancel to find the alarm. Extras are not part of that match.
        PendingIntent pIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        alarmManager.cancel(pIntent);
        
        // проверка создано ли хранилище, если убито
        if(localData == null) 
        {
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
        }
        
        // удаляем уведомление
       localData.removeNotification(id);
    }
    
    /**
     * This clears shown notifications and the stored records. Alarms already set with AlarmManager
     * are left in place.
     */
    public static void ClearAllNotifications()
    {
        // для удаления уведомления
        NotificationManager notificationManager =
        (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // очищаем все уведомления
        notificationManager.cancelAll();
        
        // проверка создано ли хранилище, если убито
        if(localData == null) 
        {
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
        }
        
        // Получаем из данных уведомления в виде хранилища массив из id уведомлений
        ArrayList<Integer> listId = localData.getListId();

        // цикл по копии списка, так как удаление меняет сам список
        for(int id : new ArrayList<Integer>(listId))
        {
            // удаляем уведомление
           localData.removeNotification(id);
        }
    }
    
    // инициализация нотификаций
    private static void InitNotifications(Context context)
    {
        // Получаем массив уведомлений
        ArrayList<Integer> listId = localData.getListId();

        // цикл по копии списка, так как просроченные уведомления удаляются из него
        for(int id : new ArrayList<Integer>(listId))
        {
            // Получаем уведомлениe из массива
            LocalNotificationData lnd = localData.getLocalNotificationData(id);

            // Устанавливаем уведомление
            SendNotificationInternal(lnd, context);        
        }
    }    
    
    // установка уведомлений
    private static void SendNotificationInternal(LocalNotificationData lnd, Context context)
    {        
        // Если время уведомления прошло, то удаляем из хранилища
        if(lnd.timer <= System.currentTimeMillis()) 
        {
            // удаляем уведомление
           localData.removeNotification(lnd.id);
        }
        // если время до показа уведомления еще есть
        else 
        {
            // выставляем уведомление
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // намерение для приема уведомления
            Intent intent = new Intent(context, AndroidNativeNotifications.class);

            // добавляем нотификации все необходимые свойства
            intent.putExtra("id", lnd.id);
            // The title, message and ticker are stored exactly as the caller passed them, and
            // onReceive Base64-decodes them. Callers of SendNotification must therefore pass
            // Base64 text.
            intent.putExtra("title", lnd.title);
            intent.putExtra("message", lnd.message);
            intent.putExtra("ticker", lnd.ticker);
            intent.putExtra("iconSmall", lnd.iconSmall);
            intent.putExtra("iconBig", lnd.iconBig);
            intent.putExtra("color", lnd.color);
            intent.putExtra("sound", lnd.sound);
            intent.putExtra("vibrate", lnd.vibrate);
            intent.putExtra("lights", lnd.lights);
            intent.putExtra("bundleId", lnd.bundleId);
            intent.putExtra("fileName", lnd.fileName);

            // From KitKat on set() lets the system defer and batch the alarm, so setExact is used
            // there to fire it at lnd.timer. Before KitKat set() is exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, lnd.timer, PendingIntent.getBroadcast(context, lnd.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));                
            else                            
                alarmManager.set(AlarmManager.RTC_WAKEUP, lnd.timer, PendingIntent.getBroadcast(context, lnd.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));  

            // команда на запуск приема уведомлений в фоне
            ComponentName receiver = new ComponentName(context, AndroidNativeNotifications.class);
            PackageManager pm = context.getPackageManager();
            // The enabled state persists across restarts. DONT_KILL_APP stops the running process
            // being killed by this change.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }                
    }
    
    /**
     * From KitKat on, only the given file is scanned. Older versions rescan all of external
     * storage by broadcasting MEDIA_MOUNTED.
     */
    public static void RefreshGallery(String fileName)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            
            File f = new File(fileName);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            
            UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(mediaScanIntent);
        } 
        else 
        {
            UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
}
