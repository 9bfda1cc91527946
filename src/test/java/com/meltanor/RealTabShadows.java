/*
 * Lets tab screens run with the real TabHost under Robolectric: the shadows in ALL replace
 * Robolectric's built-in fakes, and ControllerLocalActivityManager replaces the part of
 * LocalActivityManager that starts activities. When the real TabHost switches to an intent tab, it
 * calls startActivity with the tab id. The shadow builds each tab's activity once through an
 * ActivityController, links it to the parent TabActivity and returns its window, whose decor view
 * the TabHost embeds. Later pause, stop and destroy calls on the manager fan out to every child
 * controller.
 */
package com.meltanor;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's built-in ShadowTabActivity / ShadowTabHost / ShadowTabSpec fake TabHost entirely
 * (getTabHost() returns a new detached TabHost, addTab() only records the spec, tab Intents are never
 * started). Empty shadows registered for the same classes (@Config(shadows=...)) override them so the real
 * framework code runs. The real LocalActivityManager needs ActivityThread.startActivityNow(), which
 * Robolectric cannot do, so it is shadowed to launch tab activities through Robolectric's ActivityController.
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    public static final Class<?>[] ALL = {
        RealTabActivity.class, RealTabHost.class, RealTabSpec.class, ControllerLocalActivityManager.class};

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class ControllerLocalActivityManager {
        @RealObject LocalActivityManager real;
        /**
         * Children are keyed by tab id; insertion order keeps pause, stop and destroy in the order
         * the tabs were first opened.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        /**
         * Id of the tab last passed to startActivity; null before any tab is opened and after
         * destroy.
         */
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // An existing controller is reused, so returning to a tab keeps its activity and
            // ignores the new intent.
            ActivityController<? extends Activity> c = children.get(id);
            if (c == null) {
                try {
                    Class<? extends Activity> cls =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // no visible(): the child's decor view gets embedded into the TabHost, not a window
                    c = Robolectric.buildActivity(cls, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // The host activity held by the real manager becomes each child's parent.
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(c.get(), "mParent", parent);   // real isChild() etc.
                Shadows.shadowOf(c.get()).setParent(parent);               // ShadowActivity.getParent()
                // The parent is set before start, so onStart, onPostCreate and onResume already
                // see it.
                c.start().postCreate(null).resume();
                children.put(id, c);
            }
            currentId = id;
            return c.get().getWindow();
        }

        @Implementation protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            return c == null ? null : c.get();
        }
        @Implementation protected Activity getCurrentActivity() { return currentId == null ? null : getActivity(currentId); }
        @Implementation protected String getCurrentId() { return currentId; }
        @Implementation protected void dispatchCreate(Bundle state) {}
        @Implementation protected Bundle saveInstanceState() { return null; }
        @Implementation protected void dispatchResume() {}
        /**
         * Only pause, stop and destroy reach the children; the create and resume dispatches above
         * do nothing.
         */
        @Implementation protected void dispatchPause(boolean finishing) { children.values().forEach(ActivityController::pause); }
        @Implementation protected void dispatchStop() { children.values().forEach(ActivityController::stop); }
        @Implementation protected void dispatchDestroy(boolean finishing) {
            children.values().forEach(ActivityController::destroy);
            // Clearing the map and the id makes a later startActivity build fresh activities, and
            // makes getCurrentActivity return null until then.
            children.clear();
            currentId = null;
        }
        @Implementation protected void removeAllActivities() { dispatchDestroy(true); }
    }
}
