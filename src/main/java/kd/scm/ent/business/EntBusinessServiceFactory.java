/*
 * Keeps one shared registry of service implementations, filled once by the static block with the
 * standard implementation of the prod-audit, goods-pool and protocol services. The key is the
 * interface's class name, "#" and a variant, so every caller asking for the same interface and
 * variant gets the same instance, cast to that interface.
 */
package kd.scm.ent.business;

import java.util.HashMap;
import java.util.Map;

import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodpool.service.impl.EntProdPoolServiceImpl;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.business.prodrequest.service.impl.EntProdAuditServiceImpl;
import kd.scm.ent.business.protocol.service.EntProtocolService;
import kd.scm.ent.business.protocol.service.impl.EntProtocolServiceImpl;

/**
 * 企业商城业务服务工厂: 按服务接口和实现类型("STANDARD" 标准实现)取服务.
 */
public final class EntBusinessServiceFactory {
    private static final String STANDARD = "STANDARD";
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register(EntProdAuditService.class, new EntProdAuditServiceImpl());
        register(EntProdPoolService.class, new EntProdPoolServiceImpl());
        register(EntProtocolService.class, new EntProtocolServiceImpl());
    }

    private EntBusinessServiceFactory() {
    }

    private static <T> void register(Class<T> serviceClass, T service) {
        // Example key: the goods-pool interface under the standard variant is its fully qualified
        // name followed by "#STANDARD". Registering the same interface twice replaces the first
        // instance.
        SERVICES.put(serviceClass.getName() + "#" + STANDARD, service);
    }

    /** The implementation of the service for the variant; throws when there is none. */
    public static <T> T getServiceThrowable(Class<T> serviceClass, String variant) {
        // The variant is matched exactly as given, so a lower-case "standard" finds nothing and
        // throws.
        Object service = SERVICES.get(serviceClass.getName() + "#" + variant);
        if (service == null) {
            throw new IllegalStateException("No " + variant + " implementation of " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }

    /** The standard implementation of the service. */
    public static <T> T serviceOf(Class<T> serviceClass) {
        return getServiceThrowable(serviceClass, STANDARD);
    }
}
