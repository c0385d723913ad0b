package com.renvomex.jinlebao.ui.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.AppTest;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

/** Helpers the Mine tests share: list rows, the long-press menu and Snackbar texts. */
abstract class MineTestBase extends AppTest {

    /** The row views of a list, laid out. */
    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // a list not laid out yet has no child views: the row as its adapter binds it
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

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

    /** The texts of the Snackbars shown in the activity's window. */
    static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    void waitForSnackbar(Activity activity, String text) {
        waitFor(() -> snackbars(activity).contains(text));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the result the child set back to the activity that started it for a result. */
    static void returnTo(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A pull on a SwipyRefreshLayout, as its gesture reports it. */
    static void pull(View layout, SwipyRefreshLayoutDirection direction) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh(direction);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
