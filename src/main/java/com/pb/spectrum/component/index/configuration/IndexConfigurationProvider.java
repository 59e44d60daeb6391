/*
 * Read-only lookup of the index base and backup directory paths, annotated for synchronous
 * point-to-point remote calls routed to configuration nodes.
 */
package com.pb.spectrum.component.index.configuration;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "IndexConfigurationManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface IndexConfigurationProvider {
	public String getIndexBaseDirPath() throws IndexConfigurationException;
	
	public String getIndexBackupDirPath() throws IndexConfigurationException;
}
