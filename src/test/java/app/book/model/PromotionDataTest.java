package app.book.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class PromotionDataTest {

    private static final String JSON = "{\"type\":\"event\",\"dynamic_link\":\"https://shop.example/e\","
            + "\"bottom_button\":[{\"title\":\"Go\",\"action_type\":\"inapp\",\"link\":\"%s\"}]}";

    @Test
    public void jsonKeysFillTheFieldsThatEqualityCompares() {
        Gson gson = new Gson();
        PromotionData one = gson.fromJson(String.format(JSON, "a"), PromotionData.class);
        PromotionData same = gson.fromJson(String.format(JSON, "a"), PromotionData.class);
        PromotionData other = gson.fromJson(String.format(JSON, "b"), PromotionData.class);

        assertEquals("https://shop.example/e", one.getDynamicLink());
        assertEquals("inapp", one.getExtraButtons().get(0).getActionType());
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, other);
    }
}
