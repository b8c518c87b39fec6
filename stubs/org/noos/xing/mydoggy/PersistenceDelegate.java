// Stand-in for MyDoggy's PersistenceDelegate (MyDoggy is not served by the Maven registry), only the
// members obrilia calls: save writes the layout of a manager, apply reads it back into the manager.
package org.noos.xing.mydoggy;

import java.io.InputStream;
import java.io.OutputStream;

public interface PersistenceDelegate
{
    void save(OutputStream out);

    void apply(InputStream in);
}
