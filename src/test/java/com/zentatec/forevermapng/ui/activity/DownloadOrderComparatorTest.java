package com.zentatec.forevermapng.ui.activity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zentatec.forevermapng.model.DownloadResource;

@RunWith(RobolectricTestRunner.class)
public class DownloadOrderComparatorTest {

    private static DownloadResource resource(int type, String name) {
        DownloadResource resource = new DownloadResource((byte) type);
        resource.setCode(name);
        resource.setName(name, "en");
        resource.setLanguageName(name);
        return resource;
    }

    @Test
    public void mapsComeFirstByNameAndVoiceFilesLastByLanguage() {
        List<DownloadResource> queue = new ArrayList<DownloadResource>();
        queue.add(resource(1, "English"));
        queue.add(resource(0, "Germany"));
        queue.add(resource(1, "Deutsch"));
        queue.add(resource(0, "Austria"));
        Collections.sort(queue, new DownloadOrderComparator());
        List<String> order = new ArrayList<String>();
        for (DownloadResource resource : queue) {
            order.add(resource.getCode());
        }
        assertEquals("[Austria, Germany, Deutsch, English]", order.toString());
    }
}
