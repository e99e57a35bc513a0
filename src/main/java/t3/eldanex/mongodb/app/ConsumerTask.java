/*
 * Asynchronous task that, when run, passes the task's error as returned by getError to the stored
 * consumer.
 */
package t3.eldanex.mongodb.app;

import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;

class ConsumerTask extends AsyncTask {
    final Consumer consumer;
    final AppConnections owner;


    ConsumerTask(AppConnections owner, Consumer consumer) {
        this.owner = owner;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        consumer.accept(getError());
    }
}
