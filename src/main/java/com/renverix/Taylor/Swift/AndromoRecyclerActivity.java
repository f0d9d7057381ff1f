/*
 * Builds the section grid. onCreate wires a two-column ColumnGridLayoutManager and a
 * SectionAdapter over the title array. Each row's click passes its adapter position to
 * openSection, which starts the activity whose class name sits at that index.
 */
package com.renverix.Taylor.Swift;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's sections in a grid. Each section is an activity whose class name, relative to
 * the package, stands at the same position in getItemClassNames() as its title does in the
 * titles array; tapping a section opens that activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    protected RecyclerView recyclerView;

    /**
     * Read again on every call; subclasses may override it to supply other class names.
     */
    protected String[] getItemClassNames() {
        return getResources().getStringArray(R.array.dashboard_item_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new SectionAdapter(
                getResources().getStringArray(R.array.dashboard_item_titles)));
    }

    void openSection(int position) {
        Intent intent = new Intent();
        // The name is relative: an entry "Foo" becomes getPackageName() + ".Foo".
        intent.setClassName(this, getPackageName() + "." + getItemClassNames()[position]);
        startActivity(intent);
    }

    final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;

        SectionAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, since a holder is rebound to other rows
                    // as it is reused.
                    openSection(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            // The count comes from the titles, so the class-name array needs at least as many
            // entries, or openSection throws ArrayIndexOutOfBoundsException.
            return titles.length;
        }
    }
}
