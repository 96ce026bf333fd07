/*
 * Connects the game to the Facebook SDK through static methods: app-event logging, session login
 * and logout, feed and photo posts, friend requests, notification fetches and profile caching.
 * init must run first, because it stores the Activity used for UI-thread dispatch and creates the
 * event logger. A post made through postMessage, postPhoto or an uncached postOpenGraph is parked
 * in runnableToPost, and then openIfNeedSession is called. Once sessionStateChanges sees an opened
 * session with no error, it runs that pending post on the UI thread in place of the profile
 * refresh. The access token, profile fields and avatar file are kept through Cocos2dxHelper
 * key-value storage and the writable path.
 */
package ru.teltevex.fishing2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Activity set by init. It is passed to the SDK as context and used to run runnables on the UI
	 * thread, so init must come before any method that dispatches work.
	 */
	private static Activity _context = null;
	/**
	 * Post waiting for an opened session. Each new post replaces any earlier one, and
	 * sessionStateChanges runs it once and then clears it.
	 */
	private static Runnable runnableToPost = null; 
	/**
	 * Lock held around event logging, runnable dispatch, access to the pending post and the
	 * profile request.
	 */
	static Object syncObj = new Object();
	static Object syncObjPost = new Object();
	static Object syncFriend = new Object();
	public static String TAG = "FacebookHelper";
	/**
	 * Event logger created by init. The FBAppEN methods call it inside a try, so any exception
	 * there is caught and printed, including one from a logger not yet created.
	 */
	private static  AppEventsLogger logger = null;



	
	  /**
	   * Logs the standard level-achieved app event with the level as a decimal string in fb_level,
	   * e.g. level 7 sends "7".
	   */
	  public static void FBAppENAchievedLevel(final int level) 
	  {
			Bundle parameters = new Bundle();
		  
		 	parameters.putString("fb_level", ""+level);

		    synchronized(syncObj)
		    {
		    	try
			    {
		    		logger.logEvent("fb_mobile_level_achieved", parameters);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
				  
	  /**
	   * Logs a purchase app event. The product id and item count are sent as decimal strings, and
	   * the product type and currency are sent as given.
	   */
	  public static void FBAppENPurchased(final int prodId,final int numb,final String product, final String curr) 
	  {
			Bundle parameters = new Bundle();
		  
		 	parameters.putString("fb_content_id", ""+prodId);

		 	parameters.putString("fb_num_items", ""+numb);
		 	parameters.putString("fb_content_type", product);
		 	parameters.putString("fb_currency", curr);

		    synchronized(syncObj)
		    {
		    	try
			    {
		    		logger.logEvent("fb_mobile_purchase", parameters);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }		  
	  
	  /**
	   * Logs a rate app event, with typ as the content id and title as the content type.
	   */
	  public static void FBAppENRated(final int typ, final String title) 
	  {
			Bundle parameters = new Bundle();
		  
		 	parameters.putString("fb_content_id", ""+typ);

		 	parameters.putString("fb_content_type", title);

		    synchronized(syncObj)
		    {
		    	try
			    {
		    		logger.logEvent("fb_mobile_rate", parameters);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	
	  /**
	   * Logs a spent-credits app event; the credit count goes into fb_content_id and the product
	   * into fb_content_type.
	   */
	  public static void FBAppENSpentCredits(final int credits, final String product ) 
	  {
			Bundle parameters = new Bundle();
		  
		 	parameters.putString("fb_content_id", ""+credits);

		 	parameters.putString("fb_content_type", product);

		    synchronized(syncObj)
		    {
		    	try
			    {
		    		logger.logEvent("fb_mobile_spent_credits", parameters);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
	  /**
	   * Logs an achievement-unlocked app event carrying only the description.
	   */
	  public static void FBAppENUnlockedAchievement(final String description ) 
	  {
			Bundle parameters = new Bundle();
		  
		 	parameters.putString("fb_description", description);

		    synchronized(syncObj)
		    {
		    	try
			    {
		    		logger.logEvent("fb_mobile_achievement_unlocked", parameters);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
	  /**
	   * Sets up a PostAskRequestRunnable with the location id and message and queues it on the UI
	   * thread; the call returns before the runnable runs.
	   */
	  public static void friendsAsk(final int loc_id, final String msg) 
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		PostAskRequestRunnable runCommand = new PostAskRequestRunnable();
		    		runCommand.setup(loc_id, msg);
		        	_context.runOnUiThread(runCommand);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  } 

	  /**
	   * Same as friendsAsk, but the runnable is a PostGiftRequestRunnable that is also given the
	   * target friend id.
	   */
	  public static void friendsGift(final String friendid, final int loc_id, final String msg) 
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		PostGiftRequestRunnable runCommand = new PostGiftRequestRunnable();
		    		runCommand.setup(friendid, loc_id, msg);
		        	_context.runOnUiThread(runCommand);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  } 
	  
	  public static Activity getContext()
	  {
		  return _context;
	  }
	  
	  /**
	   * Queues an InviteFriendsRunnable with the title and message on the UI thread.
	   */
	  public static void inviteFriends(final String title, final String msg)
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		InviteFriendsRunnable runCommand = new InviteFriendsRunnable();
		    		runCommand.setup(title, msg);
		        	_context.runOnUiThread(runCommand);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
	  /**
	   * Reports whether a login is open or can be restored, and may open a session from the saved
	   * token as a side effect.
	   */
	  public static boolean isLogon()
	  {
		  boolean FBLogon = false;
		  
		    if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
		    {
		    	FBLogon = true;
		    } else 
		    {
			    // With no open session, a non-empty saved token is used to open a new active
			    // session from that token.
			    if (!Cocos2dxHelper.getStringForKey("FBAccessTokenData", "").equals("")) 
			    {
					AccessToken accessToken = AccessToken.createFromExistingAccessToken(Cocos2dxHelper.getStringForKey("FBAccessTokenData", ""), null, null, null, null);
					Session session = Session.openActiveSessionWithAccessToken(_context, accessToken, new Session.StatusCallback()
			        {
					    @Override
					    public void call(Session session, SessionState state,Exception exception) 
					    {
					        // This callback always passes OPENING, which sessionStateChanges does
					        // not treat as opened, so it neither runs a pending post nor refreshes
					        // the profile.
					        FacebookHelper.sessionStateChanges(session, SessionState.OPENING, exception);
					    }
					});  
					
					// True as soon as a Session object comes back, before it has finished opening.
					if (session != null)
						FBLogon = true;
			    }  	    	
		    }
	    
	    return FBLogon;
	  }
	  
	  /**
	   * Same as openIfNeedSession, so it may run a pending post or refresh the profile if a
	   * session is already open.
	   */
	  public static void login()
	  {
		  openIfNeedSession();
	  }
	  
	  /**
	   * Closes the active session and clears its cached token. It then blanks and flushes the
	   * saved token so that isLogon and openIfNeedSession will not reopen from it, and finally
	   * drops the active session.
	   */
	  public static void logout()
	  {
	        if (Session.getActiveSession() != null)
	            Session.getActiveSession().closeAndClearTokenInformation();
	        
	        Cocos2dxHelper.setStringForKey("FBAccessTokenData", "");
	        Cocos2dxHelper.flush();

	        Session.setActiveSession(null);
	  }
	  
		  
	  /**
	   * Ignores a null or empty id. Otherwise it starts a SendFBRequestGet background task with
	   * that id.
	   */
	  public static void getFBNotifications(final String notificationID)
	  {
			if (notificationID == null || notificationID.equals(""))
				return;
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		SendFBRequestGet getRequest =  new SendFBRequestGet();
		    		getRequest.execute(notificationID);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }

	  public static void getNotification(final String notificationID)
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
					// Reads the graph object at notificationID with the active session; the
					// callback runs when the response arrives.
					Request.newGraphPathRequest(Session.getActiveSession(), notificationID, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {

							try {
								// The object's type picks the game handler: "request" goes to
								// addRequestAsk and "gift" goes to addRequestGift. Both get the
								// sender's id and name, loc_id, message, false, -1 and
								// location_unlock. Any other type is skipped but is still deleted.
								JSONObject request = response.getGraphObject().getInnerJSONObject();

								if (request.getString("type") != null && request.getString("type").equals("request")) {
									GoneFishingMobile.addRequestAsk(request.getString("id"),request.getJSONObject("from").getString("id"),request.getJSONObject("from").getString("name"),request.getInt("loc_id"),request.getString("message"),false,-1,request.getInt("location_unlock"));
								} else if (request.getString("type") != null && request.getString("type").equals("gift")) {
									GoneFishingMobile.addRequestGift(request.getString("id"),request.getJSONObject("from").getString("id"),request.getJSONObject("from").getString("name"),request.getInt("loc_id"),request.getString("message"),false,-1,request.getInt("location_unlock"));
								}

								// Deletes the handled object on the server. A null graph object or
								// a missing field throws before this point, so the failure is
								// logged and nothing is deleted.
								Request req = new Request(Session.getActiveSession(), request.getString("id"), null, HttpMethod.DELETE);
								req.executeAsync();
							} catch (Exception e) {
								Log.d("getNotification", "Error " + e);
							}
						}
					}).executeAsync();


			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
	  /**
	   * Passes activity results to the active session so it can finish login or permission flows
	   * started from the Activity; with no active session it does nothing.
	   */
	  public static void onActivityResult(final Activity act, final int requestCode, final int resultCode, final Intent data)
	  {
	    if (Session.getActiveSession() != null)
	    {
		    	Session.getActiveSession().onActivityResult(act, requestCode, resultCode, data);
	    }
	  }

	/**
	 * Must run before the other methods; the app version given to the SDK comes from
	 * GoneFishingMobile.getVersion.
	 */
	public static void init(final Activity act) 
	{
			_context = act;
			
			Settings.setAppVersion(GoneFishingMobile.getVersion());
			logger = AppEventsLogger.newLogger(act);
	}
	  
	  public static void openIfNeedSession()
	  {
		    try
		    {
			    // An already open session goes straight to sessionStateChanges as OPENED, so a
			    // pending post runs at once, or else the profile is refreshed.
			    if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			    {
			    	FacebookHelper.sessionStateChanges(Session.getActiveSession(),SessionState.OPENED, null);
			    	GoneFishingMobile.resetExitTemp();
			    }
			    else 
			    {
			    	boolean loginOpen = false;
			    	
			    	// A saved token is tried first; loginOpen turns true whenever a Session object
			    	// comes back, whether or not it later opens.
			    	if (!Cocos2dxHelper.getStringForKey("FBAccessTokenData", "").equals("")) 
			    	{
						AccessToken accessToken = AccessToken.createFromExistingAccessToken(Cocos2dxHelper.getStringForKey("FBAccessTokenData", ""), null, null, null, null);
						
						Session session = Session.openActiveSessionWithAccessToken(_context, accessToken, new Session.StatusCallback()
				        {
						    @Override
						    public void call(Session session, SessionState state,Exception exception) 
						    {
						        FacebookHelper.sessionStateChanges(session, state, exception);
						    }
						});
						
						if (session != null)
							loginOpen = true;
				    }
			    	
			    	// With no saved token, or no Session object from it, a new session is opened
			    	// with UI allowed, which can show the login flow.
			    	if (!loginOpen)
			    		Session.openActiveSession(_context, true, new Session.StatusCallback()
				        {
						    @Override
						    public void call(Session session, SessionState state,Exception exception) 
						    {
						    	FacebookHelper.sessionStateChanges(session, state, exception);
						    }
						});	
				    
			    	// resetExitTemp runs on each branch that does not throw; any exception is
			    	// printed.
			    	GoneFishingMobile.resetExitTemp();
			    	
		        }
		    } 
		    catch (Exception e) 
			{
		    	e.printStackTrace();
			}
	  }
	  
	  /**
	   * Stores a PostMessageRunnable as the pending post, then opens or reuses the session; the
	   * post itself is sent from sessionStateChanges.
	   */
	  public static void postMessage(final String message)
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		PostMessageRunnable runCommand = new PostMessageRunnable();
		    		runCommand.setup(message);

		        	runnableToPost = runCommand;
		        	
		        	openIfNeedSession();
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
	  /**
	   * Builds a PostOpenGraphRunnable from the action and object fields; cached only chooses how
	   * it is run and is not passed to the runnable.
	   */
	  public static void postOpenGraph(final String action, final String obj_type, final String obj_title, final String obj_desc, final String obj_image, final String obj_val, final boolean action_exist, final boolean cached)
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		PostOpenGraphRunnable runCommand = new PostOpenGraphRunnable();
		    		runCommand.setup(action, obj_type, obj_title, obj_desc, obj_image, obj_val, action_exist);

		        	if (!cached)
		        		runnableToPost = runCommand;
		        	
		        	// When cached is true the action runs immediately on the UI thread. It is not
		        	// stored as pending.
		        	if (cached)
		            	_context.runOnUiThread(runCommand);
		        	else
		        		openIfNeedSession();		        		
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
		
	  /**
	   * Stores a PostPhotoRunnable built from the image bytes and message as the pending post,
	   * then opens or reuses the session.
	   */
	  public static void postPhoto(final String message, final byte[] bytes, final int width, final int height)
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		PostPhotoRunnable runCommand = new PostPhotoRunnable();
		    		runCommand.setup(bytes, message);

		        	runnableToPost = runCommand;
		        	
		        	openIfNeedSession();
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }  	
	  
	  /**
	   * Acts only on an opened state; other states are ignored. An opened state with an exception
	   * just logs it.
	   */
	  private static void sessionStateChanges(Session session, SessionState state, Exception exception)
	  {
		    try
		    {
			    if (state.isOpened()) 
			    {
			    	if (exception == null) 
			    	{
						// A pending post is run instead of the profile refresh
						synchronized(syncObj) 
						{
						    if (runnableToPost != null)
						    {
				            	// The pending post is cleared after dispatch so it runs once. The
				            	// return also skips saving the token and the publish-permission
				            	// request.
				            	_context.runOnUiThread(runnableToPost);
				            	runnableToPost = null;
				            	return;
						    }
				        }
			    		
			    		// The saved token lets isLogon and openIfNeedSession restore the session
			    		// later without a login dialog.
			    		Cocos2dxHelper.setStringForKey("FBAccessTokenData", session.getAccessToken());

			            Bundle params = new Bundle();
			            // Fields asked for in the "me" request; the callback below reads them by
			            // these names.
			            params.putString("fields", "id,name,first_name,birthday,gender,username,picture");
			            Request request = new Request(session, "me", params, HttpMethod.GET, new Request.Callback() 
			            {
			                public void onCompleted(Response response) 
			                {
					    		try {
					    			JSONObject fbJsonObj = response.getGraphObject().getInnerJSONObject();
					                // Stores id, name and first name. The first name is also
					                // stored under a per-user key, e.g. id 123 gives
					                // 123_first_name.
					                Cocos2dxHelper.setStringForKey("fb_id", fbJsonObj.getString("id"));
					                Cocos2dxHelper.setStringForKey("fb_name", fbJsonObj.getString("name"));
					                
					                String first_name = fbJsonObj.getString("first_name");
					                Cocos2dxHelper.setStringForKey("my_first_name", first_name);
					                Cocos2dxHelper.setStringForKey(fbJsonObj.getString("id")+"_first_name", first_name);
					                int age = -1;
					                					                
					                // A birthday in MM/dd/yyyy is saved raw, and fb_age becomes
					                // the current year minus the birth year, with month and day
					                // ignored. If parsing fails, birth stays at now and fb_age is
					                // 0.
					                if (fbJsonObj.has("birthday"))
					                {
						                String uid_birthday = fbJsonObj.getString("birthday");
					                	Cocos2dxHelper.setStringForKey("birthday", uid_birthday);

					    				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
					    				Date birth = new Date();
					    			    try
					    			    {
					    					birth =  df.parse(uid_birthday);
					    				} catch (Exception e) 
					    				{
					    					e.printStackTrace();
					    				}

				    				    SimpleDateFormat y = new SimpleDateFormat("yyyy");
				    				    int curYear = Integer.parseInt(y.format(new Date()));
				    				    age = Integer.parseInt(y.format(birth));
				    				    
					                	Cocos2dxHelper.setIntegerForKey("fb_age", curYear-age);
					                }

					                if (fbJsonObj.has("gender"))
					                {
					                	// Gender is stored as a code: male gives 1, female gives 2
					                	// and any other value gives 0.
					                	int gen = 0;
						                String uid_gender = fbJsonObj.getString("gender");
						                
						                if (uid_gender.equals("male"))
						                {
						                	gen = 1;
						                } else if (uid_gender.equals("female"))
						                {
						                	gen = 2;
						                }
							                	
					                	Cocos2dxHelper.setIntegerForKey("fb_gender", gen);
					                }
					                
				                	// optString stores an empty string when username is absent
				                	// instead of throwing.
				                	Cocos2dxHelper.setStringForKey("FBLogin", fbJsonObj.optString("username"));
				                	String strPicURL = fbJsonObj.getJSONObject("picture").getJSONObject("data").getString("url");
				                	 
				                    // The avatar is saved in the writable path as <id>.jpg, and
				                    // GetPicTask downloads it only when no such file exists yet.
				                    String imgFile = Cocos2dxHelper.getCocos2dxWritablePath()+"/"+fbJsonObj.getString("id")+".jpg";
				                    File imgFileObj = new File(imgFile);
				                    
				                    if (!imgFileObj.exists())
				                    {
				                    	new GetPicTask().execute(strPicURL, imgFile);
				                    }

		                            // The KontagentHelper event is sent only when id, username and
		                            // gender are all present; age is -1 when no birthday was
		                            // given.
		                            if(fbJsonObj.has("id") && fbJsonObj.has("username") && fbJsonObj.has("gender")) 
		                            {
										KontagentHelper.postKontagentEvent(fbJsonObj.getString("id"),"Viral",fbJsonObj.getString("username"),fbJsonObj.getString("gender"),-1,age,null);
				        				}

									// run is called directly on the callback's thread, whereas
									// updateFBFriends posts the same runnable to the UI thread.
									new GetFriendsRunnable().run();

					                } catch (Exception e) {
				        				// A failure stops the remaining profile steps; the flush
				        				// after this still runs and keeps the keys set before the
				        				// failure.
				        				Log.d(TAG, "sessionStateChanges error: " + e);
					                }
					                Cocos2dxHelper.flush();
					                
			                }
			            });

			            synchronized (syncObj)
			            {
			            	request.executeAsync();
			            }
			            
			            // When the session lacks publish_actions, it asks the user for that
			            // permission and then calls resetExitTemp, as the login paths do.
			            if (!Session.getActiveSession().getPermissions().contains("publish_actions"))
			            {
			    	        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
			    	                _context, Arrays.asList("publish_actions"));
			    	        	Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
			    	        	GoneFishingMobile.resetExitTemp();
			            }
			    	} else 
			    	{
	    				Log.d(TAG, "sessionStateChanges error: " + exception);
			    	}
			    }
		    } catch(Exception e)
		    {
		    	e.printStackTrace();
		    }		 
	  } 
	  
	  /**
	   * Queues a GetFriendsRunnable on the UI thread.
	   */
	  public static void updateFBFriends()
	  {
		    synchronized(syncObj)
		    {
		    	try
			    {
		    		GetFriendsRunnable runCommand = new GetFriendsRunnable();
		    		_context.runOnUiThread(runCommand);
			    }
			     catch(Exception e)
			    {
			        e.printStackTrace();
			    }
		    }
	  }
	  
}
