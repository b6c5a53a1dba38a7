package com.sun.im.service.jso.x.pubsub;

import org.jabberstudio.jso.x.pubsub.PubSubQuery;

/**
 * The pubsub query element this API builds, e.g. the news roster
 * &lt;pubsub&gt;&lt;affiliations&gt;&lt;entity .../&gt;&lt;/affiliations&gt;&lt;/pubsub&gt;;
 * the data factory creates it by class.
 */
public class PubSubQueryNode extends PubSubQuery {
}
