/*
 * Registers the server-to-client atlas packet on the mod event bus and routes each received packet
 * to a client-side handler. The handler class is named only as a string and located by reflection
 * when the first packet is handled, so this class holds no compile-time reference to it. Failures
 * from the handler are passed on with their original type where possible.
 */
package com.talvalor.worldsim;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(
        modid = "talvalor_worldsim",
        bus = EventBusSubscriber.Bus.MOD
)
public final class WorldSimAtlasNetwork {
    private static final String CLIENT_HANDLER_CLASS =
            "com.talvalor.worldsim.client.WorldSimAtlasClientPayloadHandler";

    private WorldSimAtlasNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides register this payload under network version "1".
        PayloadRegistrar registrar = event.registrar("1");

        // playToClient declares the packet as sent only from server to client during play.
        registrar.playToClient(
                WorldSimAtlasPayload.TYPE,
                WorldSimAtlasPayload.STREAM_CODEC,
                WorldSimAtlasNetwork::handleClientboundAtlas
        );

        System.out.println(
                "[CivCraft 2 WorldSim] Atlas payload REGISTERED via self-subscriber: "
                        + WorldSimAtlasPayload.TYPE.id()
        );
    }

    private static void handleClientboundAtlas(
            WorldSimAtlasPayload payload,
            IPayloadContext context
    ) {
        ClientHandlerInvoker.invoke(payload, context);
    }

    /**
     * Nested holder class: HANDLE_METHOD is resolved only when invoke first runs. If resolution
     * fails, that first use throws ExceptionInInitializerError, and later uses fail with
     * NoClassDefFoundError.
     */
    private static final class ClientHandlerInvoker {
        private static final Method HANDLE_METHOD = resolveHandleMethod();

        private static Method resolveHandleMethod() {
            try {
                Class<?> handlerClass = Class.forName(CLIENT_HANDLER_CLASS);

                // The target must be a public method named handle that takes exactly these two
                // parameter types.
                return handlerClass.getMethod(
                        "handle",
                        WorldSimAtlasPayload.class,
                        IPayloadContext.class
                );
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(
                        "Failed to resolve WorldSim Atlas client payload handler",
                        e
                );
            }
        }

        private static void invoke(
                WorldSimAtlasPayload payload,
                IPayloadContext context
        ) {
            try {
                // The null receiver requires handle to be static.
                HANDLE_METHOD.invoke(null, payload, context);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(
                        "WorldSim Atlas client payload handler is not accessible",
                        e
                );
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the handler's own runtime
                // exception or error; checked exceptions are wrapped in IllegalStateException.
                Throwable cause = e.getCause();

                if (cause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }

                if (cause instanceof Error error) {
                    throw error;
                }

                throw new IllegalStateException(
                        "WorldSim Atlas client payload handler failed",
                        cause
                );
            }
        }
    }
}
