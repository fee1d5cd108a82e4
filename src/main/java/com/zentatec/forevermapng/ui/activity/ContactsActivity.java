package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The contacts screen; the menu gives it "requestCode" 3. */
public class ContactsActivity extends PlainScreenActivity {

    public ContactsActivity() {
        super(R.string.menu_bar_item_contacts_label);
    }
}
