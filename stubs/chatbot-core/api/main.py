# Stands in for the chatbot backend (chatbot-core), which is not here: a plain ASGI app that answers only its
# health check, with no LLM behind it.
import json


async def app(scope, receive, send):
    if scope["type"] != "http":
        return
    found = scope["method"] == "GET" and scope["path"] == "/health"
    body = json.dumps({"status": "healthy", "llm_available": False}) if found else "Not Found"
    await send({"type": "http.response.start", "status": 200 if found else 404,
                "headers": [(b"content-type", b"application/json" if found else b"text/plain")]})
    await send({"type": "http.response.body", "body": body.encode()})
