/*
 * Receives the id of a tapped row, as CategoryAdapter reports it.
 */
package app.listeners;

public interface OnItemClickListener {
    void onItemClick(int id);
}
