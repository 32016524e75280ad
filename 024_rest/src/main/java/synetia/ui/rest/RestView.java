/*
 * Builds an Eclipse e4 form with an HTTP request editor on the left and the latest response on the
 * right, and sends requests through a command. toModel turns the widgets into an HttpRequest.
 * fromModel fills them back from one, first calling clear to dispose and rebuild the whole input
 * panel. Pressing Enter in the endpoint field or the execute button validates the URL, persists
 * the request and runs the execute command with its id. Results arrive as event-broker topics: a
 * response is formatted into the output viewer, and an error string becomes the form's error
 * message.
 */
package synetia.ui.rest;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * The REST UI.
 */
@SuppressWarnings("restriction")
public class RestView {

	/**
	 * Command looked up in executeRequest; its only parameter is the request id.
	 */
	private final String EXECUTE_REQUEST_COMMAND_ID = "synetia.ui.rest.command.execute";

	@Inject
	private LogService logger;
	@Inject
	private IResourcePool imagePool;
	@Inject
	private RequestPersistence persistence;
	@Inject
	private EHandlerService handlerService;
	@Inject
	private ECommandService commandService;

	private Button addHeader;
	private Button addParameter;

	/**
	 * Each entry is a [name field, value field] pair in screen order. toModel reads these pairs
	 * and the remove buttons drop them, so this list and the panel's rows must stay in step.
	 */
	private List<Text[]> parameters = new ArrayList<>();
	private List<Text[]> headers = new ArrayList<>();

	/**
	 * Keeps the last body viewer even after the remove button disposes it, which is why toModel
	 * checks isDisposed.
	 */
	private TextViewer requestBody;

	private FormToolkit toolkit;
	private Form form;
	private Composite inputPanel;
	private Composite headersPanel;
	private Composite parametersPanel;
	private CCombo method;
	private Text endpoint;
	private TextViewer outputViewer;
	private Composite requestBodyPanel;
	private Button addRequestBody;
	/**
	 * Kept as a field so notifiedRequestSelected can focus it after loading a request.
	 */
	private Button execute;

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new FillLayout());

		toolkit = new FormToolkit(parent.getDisplay());

		form = toolkit.createForm(parent);
		form.setText("Calling Web Service");
		form.setImage(imagePool.getImageUnchecked("IMAGE_REST_API24"));
		form.setBackgroundImage(imagePool.getImageUnchecked("IMAGE_WIZARD"));
		form.getBody().setLayout(new FormLayout());
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		inputPanel = toolkit.createComposite(form.getBody());
		// clear disposes this composite's children and calls this again, so the composite itself
		// lives for the whole view.
		buildInputPanel(form);

		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 15);
		// The output column starts 25 pixels right of the input panel, which buildInputPanel
		// limits to the left 40 percent of the body.
		layoutData.left = new FormAttachment(inputPanel, 25, SWT.RIGHT);
		Label labelOutput = toolkit.createLabel(form.getBody(), Messages.rest_output);
		labelOutput.setLayoutData(layoutData);

		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 10);
		layoutData.left = new FormAttachment(labelOutput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, -15);
		layoutData.bottom = new FormAttachment(100, -15);
		// Read-only; each response replaces its input, and clear sets it to null.
		outputViewer = new TextViewer(form.getBody(), SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
		outputViewer.getControl().setLayoutData(layoutData);
		outputViewer.getTextWidget().setFont(JFaceResources.getTextFont());

		parent.layout();
	}

	/**
	 * Set focus when shown.
	 */
	@Focus
	private void focus() {
		endpoint.forceFocus();
		endpoint.selectAll();
	}

	/**
	 * Each section is attached below the control built before it: method combo, then body button,
	 * header button and parameter button. The calls must keep this order, and later controls move
	 * down as an earlier panel grows.
	 */
	private void buildInputPanel(Form form) {
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(0);
		layoutData.right = new FormAttachment(40);
		layoutData.top = new FormAttachment(0);
		layoutData.bottom = new FormAttachment(100);
		FormLayout layout = new FormLayout();
		layout.marginWidth = 15;
		layout.marginHeight = 15;
		inputPanel.setLayout(layout);
		inputPanel.setLayoutData(layoutData);

		Label labelMethod = toolkit.createLabel(inputPanel, Messages.rest_method);
		layoutData = new FormData();
		// The endpoint label sits 100 pixels right of the method label, and the endpoint field
		// aligns to it.
		layoutData.left = new FormAttachment(labelMethod, 100, SWT.RIGHT);
		Label labelEndpoint = toolkit.createLabel(inputPanel, Messages.rest_endpoint);
		labelEndpoint.setLayoutData(layoutData);

		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMethod, 10);
		layoutData.width = 125;
		method = new CCombo(inputPanel, SWT.BORDER | SWT.FLAT);
		method.setEditable(false);
		toolkit.adapt(method);
		toolkit.paintBordersFor(method);
		method.setItems(new String[] { "GET", "PUT", "POST", "OPTIONS", "HEAD", "DELETE" });
		method.setLayoutData(layoutData);
		method.select(0);
		layoutData = new FormData();
		layoutData.left = new FormAttachment(labelEndpoint, 0, SWT.LEFT);
		layoutData.bottom = new FormAttachment(method, 0, SWT.CENTER);
		layoutData.right = new FormAttachment(100);
		endpoint = toolkit.createText(inputPanel, "http://", SWT.BORDER);
		endpoint.setLayoutData(layoutData);
		endpoint.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {

				// Enter in the endpoint field sends the request, just like the execute button.
				if (e.keyCode == SWT.CR) {
					executeRequest();
				}
				super.keyReleased(e);
			}
		});

		buildRequestBodySection(toolkit, inputPanel, method);

		buildHeaderSection(toolkit, inputPanel, addRequestBody);

		buildParameterSection(toolkit, inputPanel, addHeader);

		buildExecuteButton(toolkit, inputPanel);

		inputPanel.layout();
	}

	/**
	 * Places an initially empty panel below controlAbove, with its button under the panel. The
	 * button's data string, "add" or "remove", records whether a body editor is shown.
	 */
	private void buildRequestBodySection(FormToolkit toolkit, Composite parent, Control controlAbove) {
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		layoutData.top = new FormAttachment(controlAbove, 25);
		requestBodyPanel = toolkit.createComposite(parent);
		requestBodyPanel.setLayoutData(layoutData);
		GridLayout panelLayout = new GridLayout(1, false);
		requestBodyPanel.setLayout(panelLayout);

		layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.top = new FormAttachment(requestBodyPanel, 5);
		addRequestBody = toolkit.createButton(parent, Messages.rest_add_body, SWT.PUSH);
		addRequestBody.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// add or remove the request body
				if (!"add".equals(((Button) event.getSource()).getData())) {
					// Data other than "add" means a body is shown: dispose its label and viewer,
					// leaving requestBody pointing at a disposed viewer.
					for (Control c : requestBodyPanel.getChildren()) {
						c.dispose();
					}
				} else {
					addRequestBodyControl();
					requestBody.getTextWidget().forceFocus();
				}
				// The toggle runs after the branch because the branch reads the old state.
				toggleRequestBodyButton((Button) event.getSource());
				requestBodyPanel.layout();
				// Relayout of the parent moves the header and later sections to follow the panel's
				// new height.
				parent.layout();
			}
		});
		addRequestBody.setLayoutData(layoutData);
		addRequestBody.setData("add");
	}

	/**
	 * Toggle the add/remove request body button.
	 *
	 * @param button button
	 */
	protected void toggleRequestBodyButton(Button button) {
		// Example: data "add" becomes the remove label with data "remove", and the reverse.
		if ("add".equals(button.getData())) {
			button.setText(Messages.rest_remove_body);
			button.setData("remove");
		} else {
			button.setText(Messages.rest_add_body);
			button.setData("add");
		}
	}

	/**
	 * Adds a label and a 150-pixel-high wrapping viewer. It is reached only while the panel is
	 * empty: from the button in its "add" state, or from fromModel right after clear rebuilds the
	 * panel.
	 */
	private void addRequestBodyControl() {
		toolkit.createLabel(requestBodyPanel, Messages.rest_body);
		GridData layoutData = new GridData();
		layoutData.heightHint = 150;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalAlignment = SWT.FILL;
		requestBody = new TextViewer(requestBodyPanel, SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		requestBody.getControl().setLayoutData(layoutData);
	}

	private void buildExecuteButton(FormToolkit toolkit, Composite inputPanel) {
		FormData layoutData;
		layoutData = new FormData();
		// The execute button hangs 25 pixels under the parameter button, the last section.
		layoutData.left = new FormAttachment(addParameter, 0, SWT.LEFT);
		layoutData.top = new FormAttachment(addParameter, 25);
		execute = toolkit.createButton(inputPanel, Messages.common_execute, SWT.PUSH);
		execute.setImage(imagePool.getImageUnchecked("IMAGE_START"));
		execute.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				executeRequest();
			}
		});
		execute.setLayoutData(layoutData);
	}

	private boolean isValid(HttpRequest request) {
		try {
			URL url = new URL(request.getEndpoint());
			if (!StringUtils.isEmpty(url.getHost())) {
				return true;
			}
			form.setMessage(Messages.rest_invalid_url, IMessageProvider.ERROR);
			return false;
		} catch (Exception e) {
			form.setMessage(Messages.rest_invalid_url, IMessageProvider.ERROR);
			return false;
		}
	}

	/**
	 * Same shape as the body section, but with a three-column grid of name, value and remove
	 * button.
	 */
	private void buildHeaderSection(FormToolkit toolkit, Composite parent, Control controlAbove) {
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		layoutData.top = new FormAttachment(controlAbove, 25);
		headersPanel = toolkit.createComposite(parent);
		headersPanel.setLayoutData(layoutData);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 20;
		headersPanel.setLayout(gridLayout);

		layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.top = new FormAttachment(headersPanel, 5);
		addHeader = toolkit.createButton(parent, Messages.rest_add_header, SWT.PUSH);
		addHeader.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addHeaderPanel();
				// Focus goes to the new row's name field, the last list entry.
				headers.get(headers.size() - 1)[0].forceFocus();
			}
		});
		addHeader.setLayoutData(layoutData);
	}

	private void addHeaderPanel() {
		// The first row also adds three headings (name, value, and a blank over the remove column)
		// so every row lines up in the three-column grid.
		if (headersPanel.getChildren().length == 0) {
			toolkit.createLabel(headersPanel, Messages.rest_header_name);
			toolkit.createLabel(headersPanel, Messages.rest_header_value);
			toolkit.createLabel(headersPanel, "");
		}
		GridData layoutData = new GridData();
		layoutData.widthHint = 125;
		Text newKey = toolkit.createText(headersPanel, "");
		newKey.setLayoutData(layoutData);
		layoutData = new GridData();
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		Text newValue = toolkit.createText(headersPanel, "");
		newValue.setLayoutData(layoutData);
		Text[] controls = new Text[2];
		controls[0] = newKey;
		controls[1] = newValue;
		// The remove button gets this same array as data, so its listener can drop this pair from
		// headers.
		headers.add(controls);
		Button remove = toolkit.createButton(headersPanel, null, SWT.PUSH);
		remove.setData(controls);
		remove.setImage(imagePool.getImageUnchecked("IMAGE_REMOVE"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Control[] children = headersPanel.getChildren();
				// Rows are triples after the three headings, so the button at index i has its
				// fields at i-2 and i-1. With one row there are 6 children and the button is at 5:
				// children 3 to 5 go, and since no row remains, headings 0 to 2 go too, so the
				// next add recreates them.
				for (int i = 0; i < children.length; i++) {
					if (children[i] == button) {
						// List.remove compares with equals, which for arrays is identity, so only
						// this row's pair is dropped.
						headers.remove(button.getData());
						children[i - 2].dispose();
						children[i - 1].dispose();
						children[i].dispose();
						if (children.length == 6) { // last header removed, drop the column labels too
							children[0].dispose();
							children[1].dispose();
							children[2].dispose();
						}
						inputPanel.layout(true);
						break;
					}
				}
				super.widgetSelected(e);
			}

		});
		// Relayout of the whole input panel, since the sections below the grid shift down.
		inputPanel.layout(true);
	}

	private void buildParameterSection(FormToolkit toolkit, Composite parent, Control controlAbove) {
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100);
		layoutData.top = new FormAttachment(controlAbove, 25);
		parametersPanel = toolkit.createComposite(parent);
		parametersPanel.setLayoutData(layoutData);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 20;
		parametersPanel.setLayout(gridLayout);

		layoutData = new FormData();
		layoutData.left = new FormAttachment(controlAbove, 0, SWT.LEFT);
		layoutData.top = new FormAttachment(parametersPanel, 5);
		addParameter = toolkit.createButton(parent, Messages.rest_add_parameter, SWT.PUSH);
		addParameter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addParameterPanel();
				parameters.get(parameters.size() - 1)[0].forceFocus();
			}
		});
		addParameter.setLayoutData(layoutData);
	}

	/**
	 * Mirror of addHeaderPanel for query parameters, with the same triples layout and removal
	 * rules.
	 */
	private void addParameterPanel() {
		if (parametersPanel.getChildren().length == 0) {
			toolkit.createLabel(parametersPanel, Messages.rest_parameter_name);
			toolkit.createLabel(parametersPanel, Messages.rest_parameter_value);
			toolkit.createLabel(parametersPanel, "");
		}
		GridData layoutData = new GridData();
		layoutData.widthHint = 125;
		Text newKey = toolkit.createText(parametersPanel, "");
		newKey.setLayoutData(layoutData);
		layoutData = new GridData();
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		Text newValue = toolkit.createText(parametersPanel, "");
		newValue.setLayoutData(layoutData);
		Text[] controls = new Text[2];
		controls[0] = newKey;
		controls[1] = newValue;
		parameters.add(controls);
		Button remove = toolkit.createButton(parametersPanel, null, SWT.PUSH);
		remove.setData(controls);
		remove.setImage(imagePool.getImageUnchecked("IMAGE_REMOVE"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				Control[] children = parametersPanel.getChildren();
				for (int i = 0; i < children.length; i++) {
					if (children[i] == button) {
						parameters.remove(button.getData());
						children[i - 2].dispose();
						children[i - 1].dispose();
						children[i].dispose();
						// Six children means the headings plus this single row.
						if (children.length == 6) {
							children[0].dispose();
							children[1].dispose();
							children[2].dispose();
						}
						inputPanel.layout(true);
						break;
					}
				}
				super.widgetSelected(e);
			}

		});
		inputPanel.layout(true);
	}

	/**
	 * The id is the current millisecond time as a string, so each call produces a new id.
	 */
	public HttpRequest toModel() {
		HttpRequest request = new HttpRequest();
		request.setId(String.valueOf(System.currentTimeMillis()));
		request.setMethod(method.getText());
		request.setEndpoint(endpoint.getText());
		for (Text[] controls : headers) {
			request.addHeader(controls[0].getText(), controls[1].getText());
		}
		for (Text[] controls : parameters) {
			request.addParameter(controls[0].getText(), controls[1].getText());
		}
		// The body is set only when a body viewer exists and has not been removed; otherwise it is
		// left unset.
		if (requestBody != null && !requestBody.getControl().isDisposed()) {
			request.setBody(requestBody.getTextWidget().getText());
		}
		return request;
	}

	/**
	 * Rebuilds the panel through clear. It then adds one row per header and per parameter, in the
	 * maps' iteration order, and a body editor if the body is non-empty.
	 */
	public void fromModel(HttpRequest request) {
		clear();
		method.select(method.indexOf(request.getMethod()));
		endpoint.setText(request.getEndpoint());
		for (Entry<String, String> entry : request.getHeaders().entrySet()) {
			addHeaderPanel();
			Text[] lastHeader = headers.get(headers.size() - 1);
			lastHeader[0].setText(entry.getKey());
			lastHeader[1].setText(entry.getValue());
		}
		for (Entry<String, String> entry : request.getParameters().entrySet()) {
			addParameterPanel();
			Text[] lastParameter = parameters.get(parameters.size() - 1);
			lastParameter[0].setText(entry.getKey());
			lastParameter[1].setText(entry.getValue());
		}
		if (!StringUtils.isEmpty(request.getBody())) {
			addRequestBodyControl();
			// clear left the button in its "add" state, so one toggle matches it to the editor now
			// shown.
			toggleRequestBodyButton(addRequestBody);
			requestBody.setInput(new Document(request.getBody()));
			requestBodyPanel.layout();
			inputPanel.layout();
		}
		form.layout();
	}

	/**
	 * Afterwards method, endpoint and the add buttons point to newly created widgets. The lists
	 * are emptied first so no pair refers to a disposed Text.
	 */
	private void clear() {
		headers.clear();
		parameters.clear();
		for (Control control : inputPanel.getChildren()) {
			control.dispose();
			inputPanel.layout();
		}
		buildInputPanel(form);
		outputViewer.setInput(null);
		form.setMessage(null);
	}

	/**
	 * Notified upon request selection. The selection takes place somewhere in
	 * the UI, e.g. the navigation menu.
	 *
	 * @param request request
	 */
	@Inject
	@Optional
	public void notifiedRequestSelected(@UIEventTopic("synetia/ui/rest/request/select") HttpRequest request) {
		// UIEventTopic delivers on the UI thread, so the widgets can be rebuilt here directly.
		fromModel(request);
		execute.forceFocus();
	}

	/**
	 * Notified upon request clear. This takes place somewhere in the UI,
	 * e.g. the navigation menu.
	 */
	@Inject
	@Optional
	public void notifiedRequestClear(@UIEventTopic("synetia/ui/rest/clear") Event event) {
		clear();
	}

	/**
	 * Notified when a response is considered valid. To be fair, some responses
	 * like HTTP 500 are valid responses.
	 *
	 * @param response response
	 */
	@Inject
	@Optional
	public void notifiedResponse(@UIEventTopic("synetia/ui/rest/response") HttpResponse response) {
		// On failure the output viewer keeps its previous content; the error is logged and also
		// shown as a notification.
		try {
			outputViewer.setInput(buildDocument(response));
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not build output from HTTP response.", e);
			Notifier.error("REST UI", Messages.rest_error_build_output);
		}
	}

	/**
	 * Notified upon error. At this point, there was no valid HTTP response
	 * (that is, with a HTTP status code).
	 *
	 * @param message message
	 */
	@Inject
	@Optional
	public void notifiedError(@UIEventTopic("synetia/ui/rest/error") String message) {
		form.setMessage(message, IMessageProvider.ERROR);
	}

	/**
	 * Build the output text from the response.
	 *
	 * @param response
	 * @throws Exception
	 */
	private Object buildDocument(HttpResponse response) throws Exception {
		// Output layout: a status line such as "HTTP 404 Not Found", a blank line, one "Name:
		// value" line per header, another blank line, then the body.
		Document document = new Document();
		StringBuilder output = new StringBuilder();
		output.append("HTTP " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + "\n");
		output.append("\n");
		for (Header header : response.getAllHeaders()) {
			output.append(header.getName() + ": " + header.getValue() + "\n");
		}
		output.append("\n");

		String content = null;
		// A content length of 0 gives an empty body; a negative length, meaning unknown, still
		// reads the stream.
		if (response.getEntity() == null || response.getEntity().getContentLength() == 0) {
			content = "";
		} else {
			content = IOUtils.toString(response.getEntity().getContent());
		}
		// JSON is checked first, so a content type containing both words is shown as JSON.
		if (isJson(response)) {
			try {
				// Indented by 4. A body that is not a JSON object, such as an array or invalid
				// text, makes the constructor throw, and the raw text is appended instead.
				output.append(new JSONObject(content).toString(4));
			} catch (Exception e) {
				output.append(content);
			}
		} else if (isXml(response)) {
			try {
				InputSource src = new InputSource(new StringReader(content));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// no DTDs, so no external entities from the response are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Node node = factory.newDocumentBuilder().parse(src).getDocumentElement();
				// An XML declaration is written only if the response began with one.
				Boolean keepDeclaration = content.startsWith("<?xml");
				final DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
				final DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
				final LSSerializer writer = impl.createLSSerializer();
				writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
				writer.getDomConfig().setParameter("xml-declaration", keepDeclaration);
				output.append(writer.writeToString(node));
			} catch (Exception e) {
				// Any parse or serialize failure falls back to the raw body.
				output.append(content);
			}
		} else {
			output.append(content);
		}
		document.set(output.toString());
		return document;
	}

	private boolean isXml(HttpResponse response) {
		// Only the last Content-Type header counts; HttpCore matches header names
		// case-insensitively.
		Header header = response.getLastHeader("content-type");
		if (header == null) {
			return false;
		}
		// Substring match, so "application/soap+xml; charset=utf-8" counts as XML.
		return header.getValue().toLowerCase().contains("xml");
	}

	private boolean isJson(HttpResponse response) {
		Header header = response.getLastHeader("content-type");
		if (header == null) {
			return false;
		}
		return header.getValue().toLowerCase().contains("json");
	}

	/**
	 * Persist the current request and execute it through the execute command.
	 */
	private void executeRequest() {
		// Validation happens before persisting, so an invalid endpoint stores nothing.
		HttpRequest request = toModel();
		if (!isValid(request)) {
			return;
		}
		// Clears any earlier error message before sending.
		form.setMessage(null);
		try {
			persistence.persist(request);
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("synetia.ui.rest.command.execute.parameter.request", request.getId());
			Command command = commandService.getCommand(EXECUTE_REQUEST_COMMAND_ID);
			ParameterizedCommand parmCommand = ParameterizedCommand.generateCommand(command, parameters);
			handlerService.executeHandler(parmCommand);
		} catch (Exception e) {
			// Failures from persisting or from the command show as a notification, not on the
			// form.
			Notifier.error("REST UI", e.getMessage());
		}
	}

}
