/**
 * Growable int list kept in items[0..size-1]: insertAt shifts later values right to open a slot,
 * and remove deletes only the first equal value by shifting the rest left.
 */
public final class IntList {
    public int[] items;
    public int size;

    protected IntList(int capacity) {
        this.items = new int[capacity];
    }

    protected final void insertAt(int value, int position) {
        if (this.size == this.items.length) {
            // A full array grows by four, so a list made with capacity 0 gets four slots on its
            // first insert.
            int[] grown = new int[this.size + 4];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        // position must lie in 0..size, or arraycopy throws.
        System.arraycopy(this.items, position, this.items, position + 1, this.size - position);
        this.items[position] = value;
        this.size++;
    }

    protected final void remove(int value) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == value) {
                System.arraycopy(this.items, i + 1, this.items, i, --this.size - i);
                return;
            }
        }
    }
}
