/*
 * Checks how place types get from the categories JSON into PlaceType records: once through the
 * application's PlaceTypesDAO, filled from the file shipped with the app, and once by handing
 * PoiTypesJsonParser a small document from a stream. The second test pins down how a style's
 * members are read relative to its category member.
 */
package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.PlaceTypesDAO;
import com.zentatec.forevermapng.model.PlaceType;
import com.zentatec.forevermapng.util.jsonparsing.PoiTypesJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job 20: the categories file gives the place types. */
@RunWith(RobolectricTestRunner.class)
public class PoiCategoriesTest {

    @Test
    public void shippedCategoriesFileFillsThePlaceTypes() {
        PlaceTypesDAO types = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getPlaceTypesDAO();
        // Type 13 is in the shipped file with category, zoom level and texture; its priority comes
        // from a separate map keyed by type id.
        PlaceType cafe = types.getPlaceTypeInformation(13);
        assertEquals("Food", cafe.getCategory());
        assertEquals(15, cafe.getZoomLevel());
        assertEquals(1202, cafe.getTextureId());
        assertEquals(Integer.valueOf(3), types.getAllPlacesPriorities().get(13));
        assertEquals(9, types.getAllPlaceType().size());
        // A type id the file does not hold answers null, not an empty PlaceType.
        assertNull(types.getPlaceTypeInformation(99));
    }

    @Test
    public void membersBeforeTheCategoryAndStylesWithoutOneAreDropped() throws Exception {
        // The first style repeats "id" and gives "priority" before "category"; the second style
        // has no category at all.
        String json = "{\"version\":2,\"style\":[{\"id\":\"5.10\",\"priority\":9,\"categoryid\":4,\"category\":\"Sport\",\"id\":\"70.12\","
                + "\"name\":[\"Stadium\",\"Arena\"],\"point\":{\"label\":{\"size\":2},\"icon\":{\"size\":3,\"texture\":1299}}},"
                + "{\"id\":\"71.1\",\"priority\":1}]}";
        List<PlaceType> types = new PoiTypesJsonParser().parseJsonData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // Only the style with a category becomes a PlaceType.
        assertEquals(1, types.size());
        PlaceType sport = types.get(0);
        // The id after the category is the one kept, "70.12", split at the dot into type 70 and
        // zoom 12; "5.10" before the category is dropped.
        assertEquals(70, sport.getPlaceTypeId());
        assertEquals(12, sport.getZoomLevel());
        // The name array is joined with ";" into one string.
        assertEquals("Stadium;Arena", sport.getName());
        // The priority 9 came before the category, so it is dropped and the field keeps 0.
        assertEquals(0, sport.getPriority());
        assertEquals(1299, sport.getTextureId());
    }
}
