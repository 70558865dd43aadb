/*
 * Registers one proxy bean for each interface that extends ConditionInterface, at bean-definition
 * time. postProcessBeanDefinitionRegistry scans compiled classes under BASE_PACKAGE across all
 * classpath roots and collects the matching interfaces. For each it registers a primary
 * ConditionProxyFactoryBean definition named after the interface's fully qualified name. The
 * definitions carry the interface and the ApplicationContext stored by setApplicationContext, so
 * that callback must have run before registration. Being primary, the proxy is what injection by
 * interface type receives, rather than any one implementation.
 */
package com.drarenor.aiready.component.conditional;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.ClassUtils;

/**
 * 掃描ConditionInterface下所有子類別實現後並新增代理bean，後續會交由ConditionProxy進行方法的執行
 *
 */
@Configuration
public class ConditionProxyBeanPostProcessor implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Only classes under this package and its subpackages are scanned; sub-interfaces elsewhere
     * get no proxy.
     */
    private static final String BASE_PACKAGE = "com.drarenor.aiready";

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Kept for use as a constructor argument of every registered proxy definition.
        this.applicationContext = applicationContext;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        try {
            // 掃描所有繼承 ConditionInterface 的子類別
            Set<Class<?>> subInterfaces = scanSubInterfaces(BASE_PACKAGE);

            // 註冊每個子類別的代理 Bean
            for (Class<?> subInterface : subInterfaces) {
                registerProxyBean(registry, subInterface);
            }
        } catch (Exception e) {
            // BeansException is abstract, so an anonymous subclass wraps any scan or registration
            // error and rethrows it from this callback.
            throw new BeansException("Failed to scan sub interfaces of ConditionInterface", e) {};
        }
    }

    /**
     * Required by BeanDefinitionRegistryPostProcessor; all the work happens in
     * postProcessBeanDefinitionRegistry.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // 這裡不需要任何處理
    }

    /**
     * 掃描指定包路徑下所有繼承 ConditionInterface 的子類別
     */
    private Set<Class<?>> scanSubInterfaces(String basePackage) throws Exception {
        // A set, so an interface found in more than one classpath root is registered once.
        Set<Class<?>> subInterfaces = new HashSet<>();

        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        CachingMetadataReaderFactory factory = new CachingMetadataReaderFactory(resolver);

        // 使用 classpath*: 前綴來掃描所有 jar 包中的類別
        String packageSearchPath = "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";
        Resource[] resources = resolver.getResources(packageSearchPath);

        for (Resource resource : resources) {
            if (resource.isReadable()) {
                MetadataReader reader = factory.getMetadataReader(resource);
                String className = reader.getClassMetadata().getClassName();

                // 加載類別並檢查是否繼承 ConditionInterface
                Class<?> clazz = Class.forName(className);
                // Keeps interfaces only, so implementation classes never get a proxy, and excludes
                // ConditionInterface itself.
                if (clazz.isInterface() && ConditionInterface.class.isAssignableFrom(clazz)
                        && clazz != ConditionInterface.class) {
                    subInterfaces.add(clazz);
                }
            }
        }

        return subInterfaces;
    }

    /**
     * 註冊代理 Bean 到 Spring 容器
     */
    private void registerProxyBean(BeanDefinitionRegistry registry, Class<?> subInterface) {
        // 使用介面的完整名稱作為 Bean 名稱，不同包下同名的介面不會衝突
        String beanName = subInterface.getName();

        // 創建 BeanDefinition
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        // As this is a FactoryBean, the container exposes the proxy from getObject() under this
        // name, not the factory.
        beanDefinition.setBeanClass(ConditionProxyFactoryBean.class);

        // 設置構造函數參數：目標介面類別和 ApplicationContext
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(subInterface);
        // Generic arguments are matched to the constructor's (Class, ApplicationContext)
        // parameters by type.
        beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(this.applicationContext);

        // 設定為@Primary，確保在多個候選中優先選擇這個 Bean
        beanDefinition.setPrimary(true);

        // 註冊到 Spring 容器
        registry.registerBeanDefinition(beanName, beanDefinition);
    }

}
