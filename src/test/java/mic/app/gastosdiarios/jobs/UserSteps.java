package mic.app.gastosdiarios.jobs;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mic.app.gastosdiarios.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the screens of the accounts, categories and currency jobs. */
final class UserSteps {

    private UserSteps() {
    }

    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the clock and the background tasks run until done holds (at most some 20 s). */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the attention dialog on top. */
    static String attention() {
        return ((TextView) dialog().findViewById(R.id.textLine1)).getText().toString();
    }

    static int position(ListView list, Predicate<Object> item) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.test(adapter.getItem(i))) return i;
        }
        throw new AssertionError("no such row");
    }

    /** Taps the row as ListView does: the row's view, its position and its id. */
    static View tap(ListView list, int position) {
        idle();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return row;
    }

    /** Taps the row of the list dialog on top. */
    static void choose(Predicate<Object> item) {
        ListView list = dialog().findViewById(R.id.listView);
        tap(list, position(list, item));
    }

    static void tapIcon(Dialog gallery, int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recyclerView);
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Calls the screen's own method (the step behind the licence check). */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
