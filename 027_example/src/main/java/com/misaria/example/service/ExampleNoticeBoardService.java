/*
 * Declares a board with one write, post, and one read, notices, which returns the posted notices.
 */
package com.misaria.example.service;

import java.util.List;

/**
 * Notices kept in the memory of the example microservice, bean "exampleNoticeBoardService": a
 * target for tasks published to all subscribers, which give no result back.
 */
public interface ExampleNoticeBoardService {

    void post(String notice);

    List<String> notices();
}
