/*
 * Sends each observer callback to every registered FzObserver, logging and skipping any observer
 * that throws so the rest are still called. The notification methods return nothing. getPlayerInfo
 * instead asks observers in registration order and takes the first non-null answer.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FzObservableImpl
{
 /**
  * Registration goes through this set, so duplicates are ignored and each loop below sees a
  * snapshot taken when it starts.
  */
 private BaseObservable<FzObserver> observable = new BaseObservable<FzObserver>();
 private final Logger logger = Logger.getLogger("FzObservableImpl");
 
 public void addObserver(FzObserver observer)
 {
  observable.addObserver(observer);
 }
 
 public void didReceiveUnknownJSMessage(String type, String data)
 {
  // The try sits inside the loop so that one failing observer cannot stop delivery to the later
  // ones.
  for(FzObserver observer : observable.getObservers())
    try
    {
     observer.didReceiveUnknownJSMessage(type, data);
    }
    catch(Exception e)
    {
     logger.log(Level.SEVERE, "Error on calling observer method didReceiveUnknownJSMessage", e);
    }
 }
 
 /**
  * Example: if observer A returns null and B returns info, B's info is returned. If every observer
  * returns null or throws, the result is null.
  */
 public PlayerInfo getPlayerInfo()
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    PlayerInfo playerInfo = observer.getPlayerInfo();
    if(playerInfo != null)
     return playerInfo;
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method getPlayerInfo", e); 
   }
  
  return null;
 }
 
 public void onEventsCountChange(int eventCount)
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onEventsCountChange(eventCount);
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onEventsCountChange", e);
   }
 }
 
 public void onHide()
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onHide();
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onHide", e);
   }
 }
 
 public void onNewsUpdate(int newsCount)
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onNewsUpdate(newsCount);
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onNewsUpdate", e);
   }
 }
 
 public void onOfferHide()
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onOfferHide();
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onOfferHide", e);
   }
 }
 
 public void onOfferShow()
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onOfferShow();
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onOfferShow", e);
   }
 }
 
 public void onShow()
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onShow();
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onShow", e);
   }
 }
 
 public void onUserData(String userData)
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onUserData(userData);
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onUserData", e);
   }
 }
 
 public void onUserReward(String userReward, int userRewardCount)
 {
  for(FzObserver observer : observable.getObservers())
   try
   {
    observer.onUserReward(userReward, userRewardCount);
   }
   catch(Exception e)
   {
    logger.log(Level.SEVERE, "Error on calling observer method onUserReward", e);
   }
 }
 
 /**
  * Removing an observer that is not registered does nothing.
  */
 public void removeObserver(FzObserver observer)
 {
  observable.removeObserver(observer);
 }
}
