// Stand-in for AndroidX Media3's androidx.media3.datasource.PlaceholderDataSource (b() is an R8-named
// synthetic the served library does not have): the one data source that holds no data; b() hands it out.
package androidx.media3.datasource;

public final class PlaceholderDataSource implements DataSource {
    private static final PlaceholderDataSource INSTANCE = new PlaceholderDataSource();

    private PlaceholderDataSource() {}

    public static PlaceholderDataSource b() {
        return INSTANCE;
    }
}
