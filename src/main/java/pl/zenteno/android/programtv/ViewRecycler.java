/*
 * Pools detached views in one last-in-first-out stack per view type so they can be reused; obtain
 * returns null when that type's stack is empty, and a viewType outside 0 to typeCount-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package pl.zenteno.android.programtv;

import android.view.View;

import java.util.EmptyStackException;
import java.util.Stack;

public class ViewRecycler {
    private Stack<View>[] stacks;

    @SuppressWarnings("unchecked")
    public ViewRecycler(int typeCount) {
        this.stacks = new Stack[typeCount];
        for (int i = 0; i < typeCount; i++) {
            this.stacks[i] = new Stack<View>();
        }
    }

    public void recycle(View view, int viewType) {
        this.stacks[viewType].push(view);
    }

    public View obtain(int viewType) {
        try {
            return this.stacks[viewType].pop();
        } catch (EmptyStackException e) {/* NOP */}
        return null;
    }
}
