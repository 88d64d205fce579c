/*
 * Keeps notices in an in-memory list guarded by the instance's lock. Both methods synchronize on
 * it, and notices returns a copy, so callers never hold the live list.
 */
package com.misaria.example.service.impl;

import com.misaria.example.service.ExampleNoticeBoardService;

import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The notice board bean.
 */
@Service(value = "exampleNoticeBoardService")
public class ExampleNoticeBoardServiceImpl implements ExampleNoticeBoardService {

    private final List<String> notices = new ArrayList<>();

    @Override
    public synchronized void post(String notice) {
        notices.add(notice);
    }

    @Override
    public synchronized List<String> notices() {
        return new ArrayList<>(notices);
    }
}
