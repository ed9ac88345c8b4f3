// Stand-in for AndroidX Media3's androidx.media3.datasource.DataSource (served media3 lacks the R8-named
// members the files call beside it): only the factory type.
package androidx.media3.datasource;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}
