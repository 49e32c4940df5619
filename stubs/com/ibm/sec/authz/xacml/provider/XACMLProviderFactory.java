// Stand-in for IBM's XACML engine: creates the provider factory (the local engine, or the class named in the properties).
package com.ibm.sec.authz.xacml.provider;

import com.ibm.sec.authz.xacml.internal.runtime.LocalXACMLProviderFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class XACMLProviderFactory {
    public static final String PROVIDER = "com.ibm.sec.authz.xacml.provider.XACMLProviderFactory.provider";
    private static final Logger _logger = Logger.getLogger(XACMLProviderFactory.class.getName());

    /**
     * The class named by the property com.ibm.sec.authz.xacml.provider.XACMLProviderFactory.provider, created
     * through its public (Properties) constructor, else the local engine.
     */
    public static XACMLProviderFactory newInstance(Properties props) {
        Properties p = props != null ? props : new Properties();
        String cls = p.getProperty(PROVIDER);
        if (cls == null || cls.trim().isEmpty()) {
            return new LocalXACMLProviderFactory(p);
        }
        _logger.fine("Creating the XACML provider factory " + cls);
        try {
            return (XACMLProviderFactory) Class.forName(cls.trim()).getConstructor(Properties.class).newInstance(p);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create the XACML provider factory " + cls + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the XACML provider factory " + cls + ": " + e, e);
        }
    }

    public abstract IXACMLProvider getProvider(String context);

    public abstract IXACMLEntitlementsProvider getEntitlementsProvider(String context);

    public abstract void registerAttributeFinder(IAttributeFinder finder);

    public abstract void registerExternalAuthorizationServiceManager(IExternalAuthorizationServiceManager manager);

    /** Forgets the parsed policies so that they are read again. */
    public abstract void refreshPolicy();
}
