package com.melsavia.gafferscontrol.helpers;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableListBase;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

/**
 * Shows an observable set as an observable list, in the set's iteration order (the sorted order of
 * a TreeSet). Every change of the set is passed on as the matching list change, so list views and
 * filtered lists built on this stay in step with the set.
 */
public class ListViewSetAdapter<E> extends ObservableListBase<E> {

    private final ObservableSet<E> set;
    private final List<E> items;

    public ListViewSetAdapter(ObservableSet<E> set) {
        this.set = set;
        this.items = new ArrayList<>(set);
        set.addListener((SetChangeListener<E>) this::onSetChanged);
    }

    private void onSetChanged(SetChangeListener.Change<? extends E> change) {
        beginChange();
        if (change.wasRemoved()) {
            int index = items.indexOf(change.getElementRemoved());
            if (index >= 0) {
                nextRemove(index, items.remove(index));
            }
        }
        if (change.wasAdded()) {
            E added = change.getElementAdded();
            int index = 0;
            for (E element : set) {
                if (element == added) {
                    break;
                }
                index++;
            }
            items.add(index, added);
            nextAdd(index, index + 1);
        }
        endChange();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
