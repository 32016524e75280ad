/*
 * Contract for opening a URL given as a string.
 */
package synetia.services.api;

public interface IUrlService {

	void open(String url);
}
