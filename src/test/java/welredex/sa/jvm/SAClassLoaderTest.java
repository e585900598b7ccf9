/*
 * Checks which classes a new SAClassLoader defines itself and which it takes from its parent,
 * before and after loadOmniResource.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SAClassLoaderTest {

    @Test
    public void ownCopiesAreDefinedByTheLoaderItself () throws Exception {
        // A null connection is enough as long as no class has to come from the database.
        SAClassLoader loader = new SAClassLoader(null);
        assertSame(loader, loader.loadClass("welredex.sa.jvm.SAJvmDriver").getClassLoader());
        assertSame(loader, loader.loadClass("welredex.sa.jvm.SAJvmConnectionWrapper").getClassLoader());
        assertSame(SAJvm.class, loader.loadClass("welredex.sa.jvm.SAJvm"));
        assertSame(SAClassLoader.class.getClassLoader(), loader.loadClass("welredex.sa.omni.topjdbc").getClassLoader());
        loader.loadOmniResource();
        // Once the flag is set, the same name yields this loader's own copy, a different Class
        // from the one returned above.
        assertSame(loader, loader.loadClass("welredex.sa.omni.topjdbc").getClassLoader());
    }
}
