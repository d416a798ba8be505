/*
 * Checks that MessageListAdapter binds each message's title. When the title is clicked, the
 * adapter passes the message's dynamic_link and an in-app flag to the handler given to the
 * constructor. The flag is true for the action OpenInApp and false for browser.
 */
package app.dialog.click;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.google.gson.Gson;

import app.book.model.FcmMessage;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListAdapterTest {

    /**
     * Builds the message through Gson from JSON, so the nested notification and data fields are
     * filled; only the action differs between calls.
     */
    private static FcmMessage message(String action) {
        return new Gson().fromJson("{\"id\":\"7\",\"notification\":{\"title\":\"Sale\",\"body\":\"Today only\","
                + "\"data\":{\"dynamic_link\":\"https://shop.example/e/1\",\"action\":\"" + action + "\"}}}", FcmMessage.class);
    }

    @Test
    public void tappingAMessageTitleHandsItsLinkAndInAppFlagToTheHandler() {
        final List<Object[]> calls = new ArrayList<>();
        // The handler records every call, so the order and arguments can be checked after the
        // loop.
        MessageListAdapter adapter = new MessageListAdapter(new Function2<String, Boolean, Unit>() {
            @Override
            public Unit invoke(String link, Boolean inApp) {
                calls.add(new Object[]{link, inApp});
                return Unit.INSTANCE;
            }
        });
        adapter.items.add(message("OpenInApp"));
        adapter.items.add(message("browser"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own holder and is bound before its title is clicked, so each
            // click uses that position's message.
            MessageListAdapter.MessageHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals("Sale", holder.title.getText().toString());
            holder.title.performClick();
        }

        assertEquals(2, calls.size());
        assertEquals("https://shop.example/e/1", calls.get(0)[0]);
        assertEquals(Boolean.TRUE, calls.get(0)[1]);
        assertEquals(Boolean.FALSE, calls.get(1)[1]);
    }
}
