// Host stand-in: a list view.
package kd.bos.list;

public interface IListView {

    void refresh();
}
