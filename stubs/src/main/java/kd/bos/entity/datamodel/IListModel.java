/* Stand-in for the host platform: a list's query settings. */
package kd.bos.entity.datamodel;

public interface IListModel {

    void setDefaultOrder(boolean defaultOrder);
}
