/*
 * Gives SectionedAdapter implementations their observer bookkeeping through one DataSetObservable,
 * so subclasses supply only data and views and call notifyDataChanged after changing their data.
 */
package pl.zenteno.android.programtv;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class BaseSectionedAdapter implements SectionedAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }

    public void notifyDataChanged() {
        this.observable.notifyChanged();
    }
}
