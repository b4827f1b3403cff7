/*
 * Registers the bestiary packet, which the server sends to the client, and forwards each received
 * packet to a client handler found by name through reflection. It follows the same pattern as the
 * atlas networking: lookup is deferred to the first packet, and handler exceptions are passed on
 * unwrapped where possible.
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
public final class WorldSimBestiaryNetwork {
    private static final String CLIENT_HANDLER_CLASS =
            "com.talvalor.worldsim.client.WorldSimBestiaryClientPayloadHandler";

    private WorldSimBestiaryNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Registrar version "1" must match on both ends for the connection to accept this payload.
        PayloadRegistrar registrar = event.registrar("1");

        // Server-to-client only; a client cannot send this packet type.
        registrar.playToClient(
                WorldSimBestiaryPayload.TYPE,
                WorldSimBestiaryPayload.STREAM_CODEC,
                WorldSimBestiaryNetwork::handleClientboundBestiary
        );

        System.out.println(
                "[CivCraft 2 WorldSim] Bestiary payload REGISTERED: "
                        + WorldSimBestiaryPayload.TYPE.id()
        );
    }

    private static void handleClientboundBestiary(
            WorldSimBestiaryPayload payload,
            IPayloadContext context
    ) {
        ClientHandlerInvoker.invoke(payload, context);
    }

    /**
     * Holder class: the method is looked up when invoke first runs, and a failed lookup makes this
     * class unusable for the rest of the session.
     */
    private static final class ClientHandlerInvoker {
        private static final Method HANDLE_METHOD = resolveHandleMethod();

        private static Method resolveHandleMethod() {
            try {
                Class<?> handlerClass = Class.forName(CLIENT_HANDLER_CLASS);

                // Resolves a public handle method with exactly these parameter types; any other
                // signature fails the lookup.
                return handlerClass.getMethod(
                        "handle",
                        WorldSimBestiaryPayload.class,
                        IPayloadContext.class
                );
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(
                        "Failed to resolve WorldSim Bestiary client payload handler",
                        e
                );
            }
        }

        private static void invoke(
                WorldSimBestiaryPayload payload,
                IPayloadContext context
        ) {
            try {
                // Called with a null receiver, so handle must be static.
                HANDLE_METHOD.invoke(null, payload, context);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(
                        "WorldSim Bestiary client payload handler is not accessible",
                        e
                );
            } catch (InvocationTargetException e) {
                // Runtime exceptions and errors thrown by the handler are rethrown unchanged; any
                // checked cause is wrapped in IllegalStateException.
                Throwable cause = e.getCause();

                if (cause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }

                if (cause instanceof Error error) {
                    throw error;
                }

                throw new IllegalStateException(
                        "WorldSim Bestiary client payload handler failed",
                        cause
                );
            }
        }
    }
}
