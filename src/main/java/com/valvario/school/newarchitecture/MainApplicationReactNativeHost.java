/*
 * Configures the React Native host for the new architecture. Packages come from the generated
 * PackageList, and TurboModules resolve through the app's delegate builder. The UI manager is
 * supplied by Fabric through a JSI module package: its single spec builds a component factory,
 * registers core and app components into it, wraps the instance manager's view managers in a
 * registry and hands these to the Fabric provider. The JS entry module is "index" and developer
 * support is off.
 */
package com.valvario.school.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.valvario.school.newarchitecture.components.MainComponentsRegistry;
import com.valvario.school.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // A new PackageList is built on each call, given this host, and its package list is returned
    // as is.
    return (new PackageList(this)).getPackages();
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // The TurboModule manager uses this builder to create the app delegate, which loads the app's
    // native module library.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
          final ReactApplicationContext reactApplicationContext,
          final JavaScriptContextHolder jsContext) {
        // The list holds a single spec, of type UIManager.
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(
            new JSIModuleSpec() {
              @Override
              public JSIModuleType getJSIModuleType() {
                return JSIModuleType.UIManager;
              }

              @Override
              public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                final ComponentFactory componentFactory = new ComponentFactory();
                // Core components are registered first, then the app's own, all into the one
                // factory that Fabric receives.
                CoreComponentsRegistry.register(componentFactory);

                MainComponentsRegistry.register(componentFactory);

                final ReactInstanceManager instanceManager = getReactInstanceManager();

                // getOrCreateViewManagers yields the view managers of the registered packages for
                // this context, and the registry gives Fabric access to them.
                ViewManagerRegistry viewManagerRegistry =
                    new ViewManagerRegistry(
                        instanceManager.getOrCreateViewManagers(reactApplicationContext));

                return new FabricJSIModuleProvider(
                    reactApplicationContext,
                    componentFactory,
                    ReactNativeConfig.DEFAULT_CONFIG,
                    viewManagerRegistry);
              }
            });

        return specs;
      }
    };
  }

  @Override
  protected String getJSMainModuleName() {
    // The JS bundle's entry module is resolved from this name.
    return "index";
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Always false, so the developer menu and loading from a development server stay disabled.
    return false;
  }
}
