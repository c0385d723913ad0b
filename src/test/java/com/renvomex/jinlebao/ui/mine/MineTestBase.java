package com.renvomex.jinlebao.ui.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvomex.jinlebao.AppTest;

import org.robolectric.fakes.RoboMenuItem;

/** Helpers the Mine tests share: list row clicks, the long-press menu and results handed back. */
abstract class MineTestBase extends AppTest {

    static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Picks a long-press menu item for a list row, as the context menu does. */
    static void menu(Activity activity, int itemId, ListView list, int position) {
        final AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(row(list, position), position, position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Hands the result the child set back to the activity that started it for a result. */
    static void returnTo(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
