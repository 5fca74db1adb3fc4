/*
 * Registers change listeners that each carry their own reentrancy flag, so an update handler that
 * ends up changing its property again is not re-entered. The bind methods differ only in how many
 * property and handler pairs they register, and each pair is guarded independently, which lets
 * properties update one another without looping.
 */
package com.melsavia.gafferscontrol.helpers;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class CheckedBindings {
    public static <A,B>void bindBidirectional(ObservableValue<A> propertyA,ChangeListener<A> updateA,ObservableValue<B> propertyB,ChangeListener<B> updateB) {
        addFlaggedChangeListener(propertyA,updateA);
        addFlaggedChangeListener(propertyB,updateB);
    }

    public static <A,B,C>void bindtridirectional(ObservableValue<A> propertyA,ChangeListener<A> updateA,ObservableValue<B> propertyB,ChangeListener<B> updateB,ObservableValue<C> propertyC,ChangeListener<C> updateC) {
        addFlaggedChangeListener(propertyA,updateA);
        addFlaggedChangeListener(propertyB,updateB);
        addFlaggedChangeListener(propertyC,updateC);
    }

    public static <A>void bindChecked(ObservableValue<A> property,ChangeListener<A> update) {
        addFlaggedChangeListener(property,update);
    }

    /**
     * Example: A's handler sets B, and B's handler sets A; the nested A event sees A's flag still
     * true and returns, so the cycle stops after one round. The finally block clears the flag even
     * when the handler throws.
     */
    private static <T> void addFlaggedChangeListener(ObservableValue<T> property, ChangeListener<T> updateProperty) {
        property.addListener(new ChangeListener<T>() {
            private boolean alreadyCalled = false;

            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                if (alreadyCalled) return;
                try {
                    alreadyCalled = true;
                    updateProperty.changed(observable,oldValue,newValue);
                } finally {
                    alreadyCalled = false;
                }
            }
        });
    }
}
