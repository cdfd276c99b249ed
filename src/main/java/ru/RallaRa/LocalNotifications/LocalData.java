package ru.RallaRa.LocalNotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * All data sits in one private preferences file. Each notification is stored as a serialized
 * LocalNotificationData under "notification" + id. The id list is stored as a serialized ArrayList
 * under "listNotification". Both values are Base64 text.
 */
public class LocalData {
    
    // получение и применение настроек
    private SharedPreferences appSharedPrefs;    
    
    // редактор настроек
    private SharedPreferences.Editor prefsEditor;
    
    // переменные для поиска параметров
    private static final String APP_SHARED_PREFS = "MobileLocalNotifications";   
    /**
     * Renaming either key leaves data saved under the old names unreadable.
     */
    private static final String listNotification = "listNotification";
    private static final String notification = "notification";
    
    // список id уведомлений
    private ArrayList<Integer> listId = new ArrayList<Integer>();
    
    // процедуры(функции) для работы хранилища
    // на вход получаем контектс приложения 
    public LocalData(Context context) {
        
        // открываем настройки приложения (MODE_PRIVATE: доступ туда имеет только приложение)
        appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        
        // открываем редактор для записи
        prefsEditor = appSharedPrefs.edit();
        
        // получаем строку со списком id уведомлений
        String listIdStr = appSharedPrefs.getString(listNotification, "");
        
        // если  не первое открытие приложения
        if (!listIdStr.equals("")) 
        {
            // то вытаскиваем данные
            try 
            {
                // If the saved list cannot be read, listId stays an empty list and earlier ids are
                // no longer tracked.
                listId = (ArrayList<Integer>) fromString(listIdStr);
            } 
            // обработка ошибок
            catch (IOException e) 
            {
                e.printStackTrace();
            } 
            // обработка ошибок
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    // возвращяем массив зранящий в себе id всех уведомлений поданных в очередь
    public ArrayList getListId()
    {
        // The live list is returned, not a copy. removeNotification changes it, so callers that
        // remove while iterating loop over a copy.
        return listId;
    }
    
    // вернем по id объект уведомления
    public LocalNotificationData getLocalNotificationData(int id)
    {
        LocalNotificationData result = null;
        
        // получаем данные уведомления из хранилища basePreference
        String localnd = appSharedPrefs.getString(notification + id, "");
        
        // если данных уведомления нет
        if (localnd.equals("")) 
        {
        } 
        // если нет
        else 
        {
            // получаем данные из хранилища
            try 
            {
                // Returns null both when nothing is stored for the id and when the stored data
                // cannot be read.
                result = (LocalNotificationData) fromString(localnd);
            }
            // обработка ошибки
            catch (IOException e) 
            {
                e.printStackTrace();
            } 
            // обработка ошибки
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        
        // то возвращяем результат
        return result;
    }
    
    // устанавливаем или изменяем имеющиеся данные
    public void setNotificationData(LocalNotificationData localnd)
    {
        // Only the last value put for a key before commit is saved. The list written after the id
        // is added is the one that counts. Adding an id that is already present overwrites its
        // data but does not duplicate it in the list.
        try 
        {
            // сохраняем данные
            prefsEditor.putString(notification + localnd.id, toString(localnd));
            
            // кладем в список записанные данные
            prefsEditor.putString(listNotification, toString(listId));
            
            // проверяем что уведомление записи еще не существует
            if(listId.contains(localnd.id) == false)
                listId.add(localnd.id);

            // записываем список с уведомлениями
            prefsEditor.putString(listNotification, toString(listId));        
        } 
        // обработка ошибок
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        // записываем наш редактор для храненеия данных в basePreference 
        prefsEditor.commit(); 
    }
    
    // удаляем уведомление из хранилища
    public void removeNotification(Integer id)
    {        
        // удаляем данные
        prefsEditor.remove(notification + id);

        // Passing an Integer calls remove(Object), which deletes the matching id value. An int
        // would call remove(int) and delete by index instead.
        if(listId.contains(id))
        {
            listId.remove(id);
        }
        
        // The entry is removed and the list is rewritten in one commit. An id that is not stored
        // still causes a write.
        try
        {        
            // кладем в список записанные данные
            prefsEditor.putString(listNotification, toString(listId));   
        }
        // обработка ошибок
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        // записываем наш редактор для хранения данных в basePreference 
        prefsEditor.commit(); 
    }
    
    
    
    // данные десериализуем
    // это чтобы вытащить из хранилища все данные
    private Object fromString(String s) throws IOException,
    ClassNotFoundException {
        // Base64.DEFAULT output contains line breaks, and decoding with the same flag accepts
        // them.
        byte[] data = Base64.decode(s, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(
        new ByteArrayInputStream(data));
        Object o = ois.readObject();
        ois.close();
        return o;
    }
    
    // делаем наоборот (сериализуем объект в строку)
    private String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject( o );
        oos.close();
        // The stored format is Java serialization of the class. A class change that breaks
        // serialization compatibility makes older saved entries unreadable.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
