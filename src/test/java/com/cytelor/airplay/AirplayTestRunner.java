package com.cytelor.airplay;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that javax.microedition.khronos.opengles.GL comes from the class
 * path like the EGL classes that return it, as on a device. Robolectric's sandbox otherwise loads
 * its own GL, and AirplayGL's call to EGLContext.getGL() fails to link.
 */
public class AirplayTestRunner extends RobolectricTestRunner {
    public AirplayTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return !name.equals("javax.microedition.khronos.opengles.GL") && super.shouldAcquire(name);
            }
        };
    }
}
