/*
 * Stand-in for a MongoDB server (none is served on this machine): starts
 * mongo-java-server with its in-memory backend on 127.0.0.1:27017 (port as
 * optional argument). The subclass answers the two requests of the 2.x driver
 * that MongoDB 3.4 answered and mongo-java-server does not: aggregate without
 * a cursor option (inline {result: [...]}) and a query carrying $explain.
 * Data lives only as long as the process.
 */
package mongo;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	@Override
	public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query) {
		if (!command.equals("aggregate") || query.containsKey("cursor")) {
			return super.handleCommandAsync(channel, database, command, query);
		}
		Document withCursor = query.clone();
		withCursor.put("cursor", new Document());
		return super.handleCommandAsync(channel, database, command, withCursor).thenApply(answer -> {
			Document cursor = (Document) answer.get("cursor");
			return new Document("result", cursor.get("firstBatch")).append("ok", 1.0);
		});
	}

	@Override
	public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query) {
		Document wrapped = query.getQuery();
		if (!wrapped.containsKey("$explain")) {
			return super.handleQueryAsync(query);
		}
		Document plain = wrapped.clone();
		plain.remove("$explain");
		MongoQuery count = new MongoQuery(query.getChannel(), query.getHeader(), query.getFullCollectionName(), 0, 0, plain, null);
		List<Document> found = super.handleQuery(count).collectDocuments();
		return CompletableFuture.completedFuture(new QueryResult(List.of(new Document("n", found.size()))));
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStandIn());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start(port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}
}
