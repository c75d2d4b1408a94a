// Stand-in for the host (not the real API): what an issue type, priority, resolution and status of the data file share.
package standin.data;

abstract class ConstantData {

    public String id;
    public String name;
    public String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
