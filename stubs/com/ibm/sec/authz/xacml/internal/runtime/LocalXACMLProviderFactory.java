// Stand-in for IBM's XACML engine: the local engine's provider factory (per-context providers, finders, external services).
package com.ibm.sec.authz.xacml.internal.runtime;

import com.ibm.sec.authz.xacml.provider.IAttributeFinder;
import com.ibm.sec.authz.xacml.provider.IExternalAuthorizationServiceManager;
import com.ibm.sec.authz.xacml.provider.IXACMLEntitlementsProvider;
import com.ibm.sec.authz.xacml.provider.IXACMLProvider;
import com.ibm.sec.authz.xacml.provider.XACMLProviderFactory;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class LocalXACMLProviderFactory extends XACMLProviderFactory {
    private static final Logger _logger = Logger.getLogger(LocalXACMLProviderFactory.class.getName());

    private final Properties _props;
    private final List<IAttributeFinder> _finders = new CopyOnWriteArrayList<>();
    private volatile IExternalAuthorizationServiceManager _eas;
    private final Map<String, LocalXACMLProvider> _providers = new ConcurrentHashMap<>();

    public LocalXACMLProviderFactory(Properties props) {
        _props = props;
    }

    public IXACMLProvider getProvider(String context) {
        return _providers.computeIfAbsent(context, c -> new LocalXACMLProvider(this, c));
    }

    public IXACMLEntitlementsProvider getEntitlementsProvider(String context) {
        return _providers.computeIfAbsent(context, c -> new LocalXACMLProvider(this, c));
    }

    public void registerAttributeFinder(IAttributeFinder finder) {
        _finders.add(finder);
        _logger.fine("Registered the attribute finder " + finder.getClass().getName());
    }

    public void registerExternalAuthorizationServiceManager(IExternalAuthorizationServiceManager manager) {
        _eas = manager;
    }

    /** Drops the parsed policies: the next evaluation of each context reads its store again. */
    public void refreshPolicy() {
        _logger.fine("Refreshing the policies of " + _providers.keySet());
        for (LocalXACMLProvider p : _providers.values()) {
            p.clear();
        }
    }

    Properties getProperties() {
        return _props;
    }

    List<IAttributeFinder> getFinders() {
        return _finders;
    }

    IExternalAuthorizationServiceManager getExternalServiceManager() {
        return _eas;
    }
}
