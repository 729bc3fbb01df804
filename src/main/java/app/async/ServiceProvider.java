/*
 * Interface whose only member is a nested, empty ProviderListener interface, which
 * ContextProvider.ContextListener implements.
 */
package app.async;

public interface ServiceProvider {

    public interface ProviderListener {}

}
