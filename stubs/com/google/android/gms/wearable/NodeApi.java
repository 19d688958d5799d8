// Stand-in for Play services NodeApi: the local node and the connected nodes are whatever the running code sets here.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
	public volatile Node localNode;
	public final List<Node> connectedNodes = new CopyOnWriteArrayList<>();

	public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
		final Node node = localNode;
		return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
			@Override public Node getNode() { return node; }
		});
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> nodes = new ArrayList<>(connectedNodes);
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			@Override public List<Node> getNodes() { return nodes; }
		});
	}

	public interface GetLocalNodeResult extends Result {
		Node getNode();
	}

	public interface GetConnectedNodesResult extends Result {
		List<Node> getNodes();
	}
}
