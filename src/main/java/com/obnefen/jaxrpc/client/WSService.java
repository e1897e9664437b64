/*
 * Concrete JAX-RPC Service that builds its delegate by class name when constructed, stores it in
 * the inherited field and gives the delegate a reference back to this object. Every Service method
 * then returns the delegate's result for the same arguments, unchanged. Port lookup, call creation
 * and registry access therefore all happen in the delegate. The metamodel and reference accessors
 * inherited from ObnefenWSService reach the same delegate instance.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.launcher.Launcher;

import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 *  Bridge to the real implementation, which is loaded dynamically using reflection.
 */

public class WSService extends ObnefenWSService {

    
    public WSService() {
		
		// Class.newInstance needs the named class to have an accessible no-argument constructor.
		Class wsServiceDelegateClass = Launcher.loadEASClass("com.obnefen.jaxrpc.client.DefaultWSServiceDelegate");
		try {
			super.wsServiceDelegate = (WSServiceDelegate)wsServiceDelegateClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        // Runs only after the delegate is stored, and passes it this enclosing service, the object
        // that callers hold.
        super.wsServiceDelegate.setEnclosingWSService(this);
    }
    
    /**
     * Both getPort overloads return whatever Remote the delegate builds, and a ServiceException
     * from the delegate propagates unchanged.
     */
    public Remote getPort(QName portName, Class portInterface) throws ServiceException {
    	return super.wsServiceDelegate.getPort(portName, portInterface);
    }
    
    public Remote getPort(Class portInterface) throws ServiceException {
        return super.wsServiceDelegate.getPort(portInterface);
    }
    
    public Call[] getCalls(QName portName) throws ServiceException {
        return super.wsServiceDelegate.getCalls(portName);
    }
    
    public Call createCall(QName portName) throws ServiceException {
        return super.wsServiceDelegate.createCall(portName);
    }
    
    public Call createCall(QName portName, QName operationName) throws ServiceException {
        return super.wsServiceDelegate.createCall(portName, operationName);
    }
    
    public Call createCall(QName portName, String operationName) throws ServiceException {
        return super.wsServiceDelegate.createCall(portName, operationName);
    }

    public Call createCall() throws ServiceException {
        return super.wsServiceDelegate.createCall();
    }

    public QName getServiceName() {
        return super.wsServiceDelegate.getServiceName();
    }
    
    public Iterator getPorts() throws ServiceException {
        return super.wsServiceDelegate.getPorts();
    }

    public URL getWSDLDocumentLocation() {
        return super.wsServiceDelegate.getWSDLDocumentLocation();
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        return super.wsServiceDelegate.getTypeMappingRegistry();
    }

    public HandlerRegistry getHandlerRegistry() {
        return super.wsServiceDelegate.getHandlerRegistry();
    }    
}
