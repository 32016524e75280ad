/*
 * Runs one stored HTTP request and hands its result to the rest of the UI through the event
 * broker. The request comes either from a menu item's transient data or, failing that, from
 * RequestPersistence by id. If its endpoint parses as a URL, it is turned into an Apache fluent
 * Request with its query parameters, headers and body, then executed synchronously. A response is
 * published as RETURN_RESPONSE and an IOException message as RETURN_ERROR. Any other failure is
 * logged and shown as a notification.
 */
package synetia.ui.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.osgi.service.log.LogService;

public class ExecuteRequestHandler
{

	@Inject
	private RequestPersistence persistence;

	@Inject
	private LogService logger;

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute(@Optional MMenuItem menuItem, @Optional @Named("synetia.ui.rest.command.execute.parameter.request") String id)
	{
		HttpRequest request = null;
		// The menu item takes precedence, so when both arguments are present the id is ignored.
		if (menuItem != null)
		{
			request = (HttpRequest) menuItem.getTransientData().get("request");
		}
		else if (id != null)
		{
			request = persistence.get(id);
		}
		if (request == null)
		{
			logger.log(LogService.LOG_DEBUG, "No request passed.");
			return;
		}
		// An endpoint that fails the URL check ends the call with no event, log entry or
		// notification.
		if (isValid(request))
		{
			try
			{
				Request httpRequest = buildRequest(request);
				try
				{
					HttpResponse response = httpRequest.execute().returnResponse();
					// send delivers synchronously, so subscribers handle the response before
					// execute returns.
					eventBroker.send(Events.RETURN_RESPONSE, response);
				}
				catch (IOException ioe)
				{
					eventBroker.send(Events.RETURN_ERROR, ioe.getMessage());
				}
				catch (Exception e)
				{
					logger.log(LogService.LOG_ERROR, "Error on executing the HTTP request.", e);
					Notifier.error("REST UI", Messages.rest_error_execute);
				}
			}
			catch (Exception e)
			{
				logger.log(LogService.LOG_ERROR, "Could not build URI for request.", e);
				Notifier.info("REST UI", Messages.rest_error_build_uri);
			}
		}
	}

	/**
	 * Query parameters are appended to the endpoint before the method is chosen, and headers and
	 * body are applied after it; returns null when the method is none of the six listed.
	 */
	private Request buildRequest(HttpRequest httpRequest) throws Exception
	{
		URIBuilder uriBuilder = new URIBuilder(httpRequest.getEndpoint());
		Set<Map.Entry<String, String>> parametersEntrySet = httpRequest.getParameters().entrySet();
		for (Map.Entry<String, String> entry : parametersEntrySet)
		{
			uriBuilder = uriBuilder.addParameter(entry.getKey(), entry.getValue());
		}
		URI uri = uriBuilder.build();

		Request request = null;
		// Matching is case-sensitive, so "get" matches no branch.
		if (httpRequest.getMethod().equals("GET"))
		{
			request = Request.Get(uri);
		}
		else if (httpRequest.getMethod().equals("POST"))
		{
			request = Request.Post(uri);
		}
		else if (httpRequest.getMethod().equals("PUT"))
		{
			request = Request.Put(uri);
		}
		else if (httpRequest.getMethod().equals("DELETE"))
		{
			request = Request.Delete(uri);
		}
		else if (httpRequest.getMethod().equals("OPTIONS"))
		{
			request = Request.Options(uri);
		}
		else if (httpRequest.getMethod().equals("HEAD"))
		{
			request = Request.Head(uri);
		}
		if (request == null)
		{
			return null;
		}

		Set<Map.Entry<String, String>> headersEntrySet = httpRequest.getHeaders().entrySet();
		for (Map.Entry<String, String> entry : headersEntrySet)
		{
			request = request.addHeader(entry.getKey(), entry.getValue());
		}

		// Empty or whitespace-only bodies are not attached; other bodies are sent as UTF-8 text.
		if (StringUtils.isNotBlank(httpRequest.getBody()))
		{
			request = request.body(new StringEntity(httpRequest.getBody(), StandardCharsets.UTF_8));
		}

		return request;
	}

	/**
	 * Only checks that java.net.URL can parse the endpoint; for example, "example.org/api" has no
	 * scheme and is rejected.
	 */
	private boolean isValid(HttpRequest request)
	{
		try
		{
			new URL(request.getEndpoint());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
