/*
 * Keeps a set of home-screen widget objects alive and ticking while the screen is on, driven by a
 * main-thread Handler timer that stops when the screen turns off. onCreate builds one
 * BaseAppWidget per widget ID registered for the subclass's provider and stores them in
 * appWidgets, keyed by ID. Every start command, whether from the system or from the timer,
 * rechecks screen state, runs update on all widgets, and then dispatches on the intent action to
 * refresh views, remove widgets, route clicks, or create or refresh one widget. enable and disable
 * start and stop the timer together, and hand the same state to each widget, guarded by the shared
 * enabled flag.
 */
package valrarix._engine30.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.widget.RemoteViews;

import valrarix._engine30.AppContext;

public abstract class BaseAppWidgetService extends Service {
    
    /**
     * Widget objects keyed by app widget ID; IDs missing from this map are silently skipped by
     * every lookup below.
     */
    protected final SparseArray<BaseAppWidget>  appWidgets = new SparseArray<BaseAppWidget>();
	/**
	 * A single Runnable instance, so disable can cancel exactly the callback that enable and the
	 * Updater itself posted.
	 */
	protected final Updater                     appWidgetServiceUpdater = new Updater();
    protected BaseAppWidgetScreenStateReceiver  screenStateReceiver = null;
    protected boolean                           enabled = false;
    protected Handler                           updateHandler = null;
    protected PowerManager                      powerManager = null;
    protected Intent                            widgetUpdateIntent = null;
    protected AppWidgetManager                  appWidgetManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public void onCreate () {
		super.onCreate();
        // Must come before the update intent and provider ComponentName are built, because both
        // take their Context from AppContext.getContext().
        AppContext.setContext(this);
        
        //  Store our main thread handler for later
        updateHandler = new Handler(this.getMainLooper());
        
        //  Get the PowerManager instance
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        
        //  Create the new update intent
        widgetUpdateIntent = new Intent(AppContext.getContext(), getClass());
        widgetUpdateIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
        
        //  Get the AppWidgetManager instance
        appWidgetManager = AppWidgetManager.getInstance(this);
        
        //  Get all available widgetID's
        int[] widgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(AppContext.getContext(), getAppWidgetProviderClass()));
        for (int i = 0; i < widgetIDs.length; i++) {
            BaseAppWidget      appWidget  = createAppWidget(widgetIDs[i]);
            appWidgets.put(widgetIDs[i], appWidget);
        }
        
        
        //  Monitor ACTION_SCREEN_ON and ACTION_SCREEN_OFF to engage
        //  and disengage the service update timer
        screenStateReceiver = new BaseAppWidgetScreenStateReceiver(this);
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered before the first enable, so a screen toggle during startup still reaches
        // enable or disable.
        this.registerReceiver(screenStateReceiver, screenIntentFilter);
        
        //  Enable the update service if the screen is on
        if ((powerManager == null) || (powerManager.isScreenOn() == true)) {
            enable();
        }
    }
    public void onDestroy() {
    	super.onDestroy();
        // Stops the timer and the widgets before the receiver goes away, so no posted update runs
        // against a destroyed service.
        disable();
        this.unregisterReceiver(screenStateReceiver);
    }
    /**
     * Synchronized with enable and disable, so a screen broadcast cannot flip the enabled flag
     * halfway through an update cycle.
     */
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        //  Get our current time for this update cycle
    	long frameTimeMS = System.currentTimeMillis();
        
        //  Double check the power state, in case we missed the state change
        //  events
        if (powerManager != null) {
            if (enabled == true) {
                if (powerManager.isScreenOn() == false) {
                    disable();
                }
            }
            else {
                if (powerManager.isScreenOn() == true) {
                    enable();
                }
            }
        }
        
        //  Run a standard update for this cycle
        update(frameTimeMS);

        if (intent != null) {
            //  Read the action and widget IDs for this update
            String action      = intent.getAction();
            int    appWidgetID = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            int[]  appWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
            
            // The self-sent update action refreshes one ID if one is given, otherwise the given ID
            // array, otherwise every ID the provider currently has; the timer's intent carries no
            // IDs, so it takes the last path.
            if (TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")) {
                if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    updateWidgetViews(new int[] { appWidgetID }, frameTimeMS);
                }
                else if (appWidgetIDs != null) {
                    updateWidgetViews(appWidgetIDs, frameTimeMS);
                }
                else {
                    //  Get all available widgetID's
                    appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(AppContext.getContext(), this.getAppWidgetProviderClass()));
                    
                    //  Update all views
                    updateWidgetViews(appWidgetIDs, frameTimeMS);
                }
            }
            else if (TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS")) {
                //  Iterate through the removed appwidgetIDs, and remove them
                //  from our appWidgetIDs
                int[] removeIDs = intent.getIntArrayExtra("appWidgetIDs");
                // Only IDs actually present in the map are removed and passed to deleteAppWidget,
                // so duplicate or unknown IDs are ignored.
                if (removeIDs != null) {
                    for (int i = 0; i < removeIDs.length; i++) {
                        BaseAppWidget appWidget = appWidgets.get(removeIDs[i]);
                        if (appWidget != null) {
                            appWidgets.remove(removeIDs[i]);
                            deleteAppWidget(appWidget);
                        }
                    }
                }
            }
            else if (isClickAction(action)) {
        		// An intent without an appWidgetId extra gives INVALID_APPWIDGET_ID, which finds
        		// no widget, so the click is dropped.
        		BaseAppWidget appWidget = appWidgets.get(appWidgetID);
        		if (appWidget != null) {
        		    appWidget.processClick(this, action);
        		}
            }
            else if (isSingleClickAction(action)) {
            	BaseAppWidget appWidget = appWidgets.get(appWidgetID);
                if (appWidget != null) {
                	appWidget.processSingleClick(this, action);
                }
            }
            else if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                //  Change notification without action change, update the app widget
                int[]         widgetIDs = new int[] { appWidgetID };
                BaseAppWidget appWidget = appWidgets.get(appWidgetID);
                if (appWidget == null) {
                    appWidget = createAppWidgetFromIntent(appWidgetID, intent);
                }
                else {
                    updateAppWidgetFromIntent(appWidget, intent);
                }
                
                // Re-putting an existing widget only replaces it with itself; the put matters for
                // the newly created case.
                appWidgets.put(appWidgetID, appWidget);
                
                //  Ask the widget to display the update now
                updateWidgetViews(widgetIDs, frameTimeMS);
            }
        }
        
        // The return value comes from the base Service implementation, which decides the restart
        // behavior.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Tasks run on the main looper; calls made before onCreate has set the handler are silently
     * ignored.
     */
    public void sendDelayedTask(Runnable task, long delayMS) {
        if (updateHandler != null) {
            updateHandler.postDelayed(task, delayMS);
        }
    }
    public void cancelDelayedTask(Runnable task) {
        if (updateHandler != null) {
            updateHandler.removeCallbacks(task);
        }
    }
    /**
     * Subclasses may override; a negative value keeps enable from posting the timer.
     */
    protected long getUpdateIntervalMS() {
        //  Default is 5 seconds
        return 5 * 1000;
    }
    public synchronized void enable() {
    	if (!enabled) {
            // The first tick is aligned to the wall clock's seconds: with an interval of 5000 and
            // the clock at second 12, ms is 12000, 12000 % 5000 is 2000, so the tick is posted
            // 3000 ms later, at second 15.
            long intervalMS = getUpdateIntervalMS();
    		if (intervalMS >= 0) {
                Time time = new Time();
                time.setToNow();
                long ms = (time.second * 1000);
                    
    			  if (updateHandler != null) {
                    updateHandler.postDelayed(appWidgetServiceUpdater, (intervalMS - (ms % intervalMS)));
                }
    		}

            // Widgets are enabled even when no timer was posted, so per-widget enable does not
            // depend on the interval.
            for (int i = 0; i < this.appWidgets.size(); i++) {
                BaseAppWidget appWidget = appWidgets.valueAt(i);
                if (appWidget != null) {
                    appWidget.enable(this);
                }
            }
    		
    		enabled = true;
    	}
    }
    public synchronized void disable() {
    	if (enabled) {
            if (updateHandler != null) {
                updateHandler.removeCallbacks(appWidgetServiceUpdater);
            }
            
            for (int i = 0; i < this.appWidgets.size(); i++) {
                BaseAppWidget appWidget = appWidgets.valueAt(i);
                if (appWidget != null) {
                    appWidget.disable(this);
                }
            }
    	
    		enabled = false;
    	}
    }
    public void updateAppWidget(int appWidgetID, RemoteViews views) {
        if ((appWidgetManager == null) || (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID)) {
            return;
        }
        
        this.appWidgetManager.updateAppWidget(appWidgetID, views);
    }
    protected abstract boolean isClickAction(String action);
    public abstract String getSingleClickActionForClickAction(String clickAction);
    protected abstract boolean isSingleClickAction(String action);
    protected abstract Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass();
    /**
     * Runs on every start command, so the timer interval sets how often each widget's update is
     * called.
     */
    protected void update(long frameTimeMS) {
        //  Update all active widgets
        for (int i = 0; i < appWidgets.size(); i++) {
            BaseAppWidget appWidget = appWidgets.valueAt(i);
            if (appWidget != null) {
                appWidget.update(this, frameTimeMS);
            }
        }
    }
    /**
     * IDs with no widget in the map, such as ones the provider knows but onCreate never built, are
     * skipped.
     */
    protected void updateWidgetViews(int[] appWidgetIDs, long frameTimeMS) {
        for (int i = 0; i < appWidgetIDs.length; i++) {
            BaseAppWidget appWidget = appWidgets.get(appWidgetIDs[i]);
            if (appWidget != null) {
                appWidget.updateView(this, frameTimeMS);
            }
        }
    }
    protected abstract BaseAppWidget createAppWidget(int appWidgetID);
    protected abstract BaseAppWidget createAppWidgetFromIntent(int appWidgetID, Intent intent);
    protected abstract void updateAppWidgetFromIntent(BaseAppWidget appWidget, Intent intent);
    protected abstract void deleteAppWidget(BaseAppWidget appWidget);



    private final class Updater implements Runnable {
    	
    	private BaseAppWidgetService service;
    	
    	private Updater() {
    		service = BaseAppWidgetService.this;
    	}
    	/**
    	 * Reposts itself before processing, so a disable triggered inside onStartCommand removes
    	 * this new callback and really stops the loop; posted afterwards, it would survive.
    	 */
    	@Override
    	public final void run() {
    		//  Schedule next call
    		service.updateHandler.postDelayed(this, service.getUpdateIntervalMS());
    		
    		//  Process service update
            service.onStartCommand(service.widgetUpdateIntent, 0, 0);
    	}
    }

    /**
     * Maps the two registered screen actions onto disable and enable; both calls are no-ops when
     * already in that state.
     */
    protected class BaseAppWidgetScreenStateReceiver extends BroadcastReceiver {
        protected final BaseAppWidgetService service;
        public BaseAppWidgetScreenStateReceiver(BaseAppWidgetService appService) {
            service = appService;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
                service.disable();
            }
            else if (TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction())) {
                service.enable();
            }
        }
       
    }
}
