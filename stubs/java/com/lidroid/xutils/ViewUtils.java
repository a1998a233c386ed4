/*
 * Walks the handler's class and each superclass, setting every @ViewInject field to the view found
 * by its id and making each @OnClick method that view's click listener, rethrowing failures as
 * RuntimeException.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for xUtils 2 view injection (no registry serves it): fills the @ViewInject fields and
 * binds the @OnClick methods of an object and of its superclasses from a view tree.
 */
public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(final Object handler, View view) {
        try {
            for (Class<?> type = handler.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    ViewInject viewInject = field.getAnnotation(ViewInject.class);
                    if (viewInject != null) {
                        field.setAccessible(true);
                        field.set(handler, view.findViewById(viewInject.value()));
                    }
                }
                for (final Method method : type.getDeclaredMethods()) {
                    OnClick onClick = method.getAnnotation(OnClick.class);
                    if (onClick != null) {
                        method.setAccessible(true);
                        view.findViewById(onClick.value()).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    method.invoke(handler, v);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
