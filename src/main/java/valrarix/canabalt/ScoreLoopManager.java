/*
 * Wraps ScoreLoop terms-of-service handling and user loading in static state, so a caller passes a
 * listener and gets one completion call. load reads the session's terms status and then runs the
 * terms controller, loads the user, or finishes at once, reporting through onLoadCompleteListener.
 * queryTermsOfService always runs a terms query. On acceptance it shows a progress dialog, reloads
 * the user, calls ProfileManager.activateScoreLoopProfile and reloads achievements, then reports
 * through onTermsOfServiceQueryCompleteListener. A non-null listener field marks a request in
 * progress: a second call meanwhile gets an immediate callback instead of a new request.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.controller.TermsOfServiceController;
import com.scoreloop.client.android.core.controller.TermsOfServiceControllerObserver;
import com.scoreloop.client.android.core.controller.UserController;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;

import valrarix.canabalt.engine.AchievementManager;
import valrarix.canabalt.engine.AchievementManagerScoreLoop;
import valrarix.canabalt.engine.Global;

public class ScoreLoopManager {
	//whether or not the user has accepted the Terms Of Service
	private static boolean tosAccepted=false;
	
	public static interface OnLoadCompleteListener {
		public void onLoadComplete();
	}
	
	public static interface OnTermsOfServiceQueryCompleteListener {
		public void onTermsOfServiceQueryComplete();
	}
	
	private static OnLoadCompleteListener onLoadCompleteListener=null;
	private static OnTermsOfServiceQueryCompleteListener onTermsOfServiceQueryCompleteListener=null;
	/**
	 * This activity is the parent of the progress dialog. It is cleared on every completion path
	 * of a query.
	 */
	private static Activity queryActivity=null;
	/**
	 * Shown from terms acceptance until the achievement reload finishes. Any earlier dialog is
	 * dismissed before a new one is shown.
	 */
	private static Dialog loadingDialog=null;
	
	public static boolean getTOSAccepted() { return tosAccepted; }
	
	public static void load(final Activity activity, OnLoadCompleteListener onLoadCompleteListener) {
		if (ScoreLoopManager.onLoadCompleteListener != null) {
			//a load is already in progress, report completion right away
			if (onLoadCompleteListener != null) {
				onLoadCompleteListener.onLoadComplete();
			}
		} else {
			//get tos status
			TermsOfService tos=Session.getCurrentSession().getUsersTermsOfService();
			TermsOfService.Status status=tos.getStatus();
			
			// The listener is stored before any async work, so a concurrent load call sees a load
			// in progress.
			ScoreLoopManager.onLoadCompleteListener=onLoadCompleteListener;
			
			// Pending or outdated terms need the user's answer, so the terms controller runs. Any
			// other status is final, and only ACCEPTED counts as accepted.
			if (status == TermsOfService.Status.PENDING || status == TermsOfService.Status.OUTDATED)
			{
				//open up a score loop login screen
				Handler handler=new Handler(Looper.getMainLooper());
				
				// Controllers are created and started inside a runnable posted to the main looper,
				// so they run on the main thread whichever thread called load.
				handler.post(
					new Runnable() {
						@Override
						public void run() {
							TermsOfServiceController tosController=new TermsOfServiceController(
								new LoadingTermsOfServiceControllerObvserver()
							);
							
							tosController.query(activity);
						}
					}
				);
			} else {
				tosAccepted=(status == TermsOfService.Status.ACCEPTED);
				
				if (tosAccepted) {
					//tos accepted, load user
					Handler handler=new Handler(Looper.getMainLooper());
					
					handler.post(
						new Runnable() {
							public void run() {
								UserController userController=new UserController(
									new LoadingUserControllerObserver()
								);
								
								userController.loadUser();
							}
						}
					);
				} else {
					//tos not accepted
					if (ScoreLoopManager.onLoadCompleteListener != null) {
						ScoreLoopManager.onLoadCompleteListener.onLoadComplete();
						ScoreLoopManager.onLoadCompleteListener=null;
					}
				}
			}
		}
	}
	
	public static void queryTermsOfService(final Activity activity, OnTermsOfServiceQueryCompleteListener onTermsOfServiceQueryCompleteListener) {
		if (ScoreLoopManager.onTermsOfServiceQueryCompleteListener != null) {
			//a query is already in progress, report completion right away
			if (onTermsOfServiceQueryCompleteListener != null) {
				onTermsOfServiceQueryCompleteListener.onTermsOfServiceQueryComplete();
			}
		} else {
			Handler handler=new Handler(Looper.getMainLooper());
			// Acceptance is reset before the query, so getTOSAccepted reads false until the
			// observer sees an accept.
			tosAccepted=false;
			ScoreLoopManager.queryActivity=activity;
			ScoreLoopManager.onTermsOfServiceQueryCompleteListener=onTermsOfServiceQueryCompleteListener;
			
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						TermsOfServiceController tosController=new TermsOfServiceController(
							new QueryTermsOfServiceControllerObserver()
						);

						tosController.query(activity);
					}
				}
			);
		}
	}
	
	private static class QueryTermsOfServiceControllerObserver implements TermsOfServiceControllerObserver {
		@Override
		public void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted) {
    		// accepted is a Boolean, and null is treated as an error. Rejection and error both
    		// report completion at once and clear the query state.
    		if (accepted != null) {
    			if (accepted) {
    	    		//tos accepted
    	    		tosAccepted=true;
    	    		
    	    		//show loading dialog
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog=null;
					}
					
					// The dialog uses the stored queryActivity and stays up until the achievement
					// load in reloadScoreLoop completes.
					loadingDialog=ProgressDialog.show(queryActivity, "", Global.context.getString(R.string.scoreloop_loading), true);
					
					//reload user
					UserController userController=new UserController(
						new RequestControllerObserver() {
							@Override public void requestControllerDidReceiveResponse(RequestController requestController) { reloadScoreLoop(); }
							@Override public void requestControllerDidFail(RequestController requestController, Exception exception) { reloadScoreLoop(); }
						}
					);
					
					userController.loadUser();
    			} else {
        			if (ScoreLoopManager.onTermsOfServiceQueryCompleteListener != null) {
        				ScoreLoopManager.onTermsOfServiceQueryCompleteListener.onTermsOfServiceQueryComplete();
        				ScoreLoopManager.onTermsOfServiceQueryCompleteListener=null;
        			}
        			
        			queryActivity=null;
    			}
    		} else {
    			//error
    			if (ScoreLoopManager.onTermsOfServiceQueryCompleteListener != null) {
    				ScoreLoopManager.onTermsOfServiceQueryCompleteListener.onTermsOfServiceQueryComplete();
    				ScoreLoopManager.onTermsOfServiceQueryCompleteListener=null;
    			}
    			
    			queryActivity=null;
    		}
		}
	}
	
	private static class LoadingTermsOfServiceControllerObvserver implements TermsOfServiceControllerObserver {
		@Override
		public void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted) {
    		// Has the same three outcomes as the query observer, but reports through
    		// onLoadCompleteListener and shows no dialog. An accept continues to the user load,
    		// whose observer reports completion.
    		if (accepted != null) {
    			if (accepted) {
    	    		//tos accepted
    	    		tosAccepted=true;
    	    		
    	    		//load user
    	    		UserController userController=new UserController(
    	    			new LoadingUserControllerObserver()
    	    		);
    	    		
    	    		userController.loadUser();
    			} else {
    				//tos rejected
        			if (onLoadCompleteListener != null) {
        				onLoadCompleteListener.onLoadComplete();
        				onLoadCompleteListener=null;
        			}
    			}
    		} else {
    			//error
    			if (onLoadCompleteListener != null) {
    				onLoadCompleteListener.onLoadComplete();
    				onLoadCompleteListener=null;
    			}
    		}
		}
	}
	
	/**
	 * Runs after the user load of an accepted query. Completion is reported only from the
	 * achievement callback, so the caller's listener fires after achievements reload.
	 */
	private static void reloadScoreLoop() {
		//set the user for score loop
		ProfileManager.activateScoreLoopProfile();
		
		//reload achievement data
    	AchievementManagerScoreLoop.load(
    		new AchievementManager.LoadCompleteListener() {
    			@Override
    			public void onLoadComplete() {
					//cancel dialog
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog=null;
					}
					
					//user logged in, return
					if (onTermsOfServiceQueryCompleteListener != null) {
						onTermsOfServiceQueryCompleteListener.onTermsOfServiceQueryComplete();
						onTermsOfServiceQueryCompleteListener=null;
					}
					
					queryActivity=null;
    			}
    		}
    	);
	}
	
	/**
	 * Ends a load: success and failure both report completion once and clear the listener, which
	 * frees load for the next call.
	 */
	private static class LoadingUserControllerObserver implements RequestControllerObserver {
		@Override public void requestControllerDidReceiveResponse(RequestController requestController) {
        	if (onLoadCompleteListener != null) {
        		onLoadCompleteListener.onLoadComplete();
        		onLoadCompleteListener=null;
        	}
		}

		@Override public void requestControllerDidFail(RequestController requestController, Exception exception) {
        	if (onLoadCompleteListener != null) {
        		onLoadCompleteListener.onLoadComplete();
        		onLoadCompleteListener=null;
        	}
		}
	}
}
