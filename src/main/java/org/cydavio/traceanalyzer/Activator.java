/*
 * Starts and stops the plugin bundle. On start it creates a DictionaryService, registers it with
 * the OSGi framework, opens a tracker on that service type, listens for Dictionary services and
 * adds a first dictionary through the tracked service. serviceChanged then passes each Dictionary
 * that registers or unregisters on to the held service. The static plugin field is set only once
 * start completes and is cleared in stop. getDefault hands it to the views, which read icons from
 * the image registry under the keys filled in by initializeImageRegistry.
 */
package org.cydavio.traceanalyzer;

import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * プラグインのアクティベータ
 * プラグインが起動・停止する際の処理を行う
 */
public class Activator extends AbstractUIPlugin implements BundleActivator, ServiceListener {
	
	/**
	 * Bundle id passed to imageDescriptorFromPlugin, so icon paths resolve inside this bundle.
	 */
	public static final String PLUGIN_ID = "org.cydavio.traceAnalyzer";

	private BundleContext fContext;
	/**
	 * Null before start completes and after stop; getDefault returns whatever is held here.
	 */
	private static Activator plugin;
	/**
	 * First holds the instance created in start, then is replaced by the one the tracker returns
	 * in step 5.
	 */
	private DictionaryService service;
	private ServiceTracker dictionaryServiceTracker;
	
	/**
	 * プラグインが起動する際に呼び出される
	 */
	public void start(BundleContext context) throws Exception {
		fContext = context;

		// 1) Create an instance of DictionaryService implementation
		service= new DictionaryServiceImpl();
		
		// 2) Register the service
		Hashtable properties= new Hashtable();
		// Registered under the interface name with no properties, which is what the tracker below
		// matches on.
		context.registerService(DictionaryService.class.getName(), service, properties);
		
		// 3) Track the dictionary service
		dictionaryServiceTracker= new ServiceTracker(context, DictionaryService.class.getName(), null);
		// The tracker must be open before getService can return a tracked service.
		dictionaryServiceTracker.open();

		// 4) Register the listener for all the new dictionary services
		fContext.addServiceListener(this, "(objectclass=" + Dictionary.class.getName() + ")");

		// 5) Register an initial dictionary
		service= (DictionaryService)dictionaryServiceTracker.getService();	
		// The tracker's getService returns one tracked DictionaryService, here expected to be the
		// one registered just above.
		service.registerDictionary(new DictionaryImpl());
		
		// Assigned last, so getDefault stays null until every earlier step of start has succeeded.
		plugin= this;
	}
	
	/**
	 * プラグインが停止する際に呼び出される
	 */
	public void stop(BundleContext context) throws Exception {
		
		// 1) Cancel the tracker	
		dictionaryServiceTracker.close();
		dictionaryServiceTracker= null;
		
		// 2) Release the dictionary service reference
		service= null;
		fContext= null;	
		
		plugin= null;
		// 3) Let AbstractUIPlugin dispose the image registry
		super.stop(context);
	}
	
	/**
	 * 登録サービスが追加・削除された際に実行される
	 */
	public void serviceChanged(ServiceEvent ev) {
		ServiceReference sr= ev.getServiceReference();
		// Only REGISTERED and UNREGISTERING are handled; any other event type, such as a property
		// change, is ignored.
		switch(ev.getType()) {
		case ServiceEvent.REGISTERED:
			{
				// This get stays in place while the dictionary is registered; it is released on
				// UNREGISTERING.
				Dictionary dictionary= (Dictionary)fContext.getService(sr);
				service.registerDictionary(dictionary);
			}
			break;
		case ServiceEvent.UNREGISTERING:
			{
				// Fetched again to obtain the object to hand to unregisterDictionary.
				Dictionary dictionary= (Dictionary)fContext.getService(sr);
				service.unregisterDictionary(dictionary);
				// Releases this get and the one made when the dictionary was registered.
				fContext.ungetService(sr);
				fContext.ungetService(sr);
			}
			break;
		}
	}
	
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * AbstractUIPlugin calls this the first time getImageRegistry is used; the string keys are the
	 * ones the views look up.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put("TraceAnalyzer.STACK_FRAME_IMAGE", getImageDescriptor("/icons/full/stckframe_obj.gif"));
		reg.put("TraceAnalyzer.STACK_FRAME_IMAGE2", getImageDescriptor("/icons/full/stckframe_obj2.gif"));
		reg.put("TraceAnalyzer.STACK_FRAME_IMAGE3", getImageDescriptor("/icons/full/stckframe_obj3.gif"));
		reg.put("TraceAnalyzer.THREAD_IMAGE", getImageDescriptor("/icons/full/threads_obj.gif"));
		reg.put("TraceAnalyzer.THREAD_IMAGE2", getImageDescriptor("/icons/full/threads_obj2.gif"));
		reg.put("TraceAnalyzer.HIGHLIGHT_UNIQUE_IMAGE", getImageDescriptor("/icons/full/read_obj.gif"));
	}

	/**
	 * The path is relative to this bundle's root, for example "/icons/full/read_obj.gif".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
