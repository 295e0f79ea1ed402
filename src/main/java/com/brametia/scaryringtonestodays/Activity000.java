package com.brametia.scaryringtonestodays;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * Start screen: lists the screens' titles and opens the screen whose title is tapped. The two
 * arrays activity_000_titles and activity_000_classes are in the same order.
 */
public class Activity000 extends Activity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onItemClick indexes it by the tapped row.
        classNames = getResources().getStringArray(R.array.activity_000_classes);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The row position indexes classNames directly, so activity_000_classes needs an entry, in
        // the same order, for every title shown.
        intent.setClassName(this, classNames[position]);
        startActivity(intent);
    }
}
